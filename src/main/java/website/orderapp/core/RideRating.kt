package website.orderapp.core

import kotlinx.serialization.Serializable

/** Star rating for a ride, with an optional comment. */
@Serializable data class RideRating(val stars: Int, val comment: String? = null)
