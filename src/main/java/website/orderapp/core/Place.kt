package website.orderapp.core

import kotlinx.serialization.Serializable

/** A looked-up address, split into the parts an address form holds. */
@Serializable
data class Place(
    val line1: String = "",
    val line2: String = "",
    val city: String = "",
    val postalCode: String = "",
)
