/*
 * Serializable counts of deliveries, ratings and reports, plus two optional date strings kept as
 * text.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent properties decode as zero or null.
 */
@Serializable
data class DriverStats(
    val deliveries: Int = 0,
    val memberSince: String? = null,
    val firstDeliveryAt: String? = null,
    val ratings: Int = 0,
    val positiveRatings: Int = 0,
    val reports: Int = 0,
    val openReports: Int = 0
)
