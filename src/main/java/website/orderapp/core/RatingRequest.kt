/*
 * Carries a serializable rating with required restaurant stars plus optional driver stars, comment
 * and compliments.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Absent optional fields decode to null or an empty list.
 */
@Serializable
data class RatingRequest(
    val restaurantStars: Int,
    val driverStars: Int? = null,
    val comment: String? = null,
    val compliments: List<String> = emptyList()
)
