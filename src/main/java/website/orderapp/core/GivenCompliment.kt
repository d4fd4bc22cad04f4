package website.orderapp.core

import kotlinx.serialization.Serializable

/** One compliment label and how many times it was given. */
@Serializable
data class GivenCompliment(val label: String = "", val count: Int = 0)
