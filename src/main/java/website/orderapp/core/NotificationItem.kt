/*
 * Serializable notification record that can point to an order, parcel or ride.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; omitted fields take these defaults.
 */
@Serializable
data class NotificationItem(
    val id: String,
    val kind: String = "",
    val title: String = "",
    val body: String = "",
    val orderId: String? = null,
    val parcelId: String? = null,
    val rideId: String? = null,
    val createdAt: String? = null,
    val read: Boolean = false,
)
