package website.orderapp.core.ui

/** Where the app should go when opened: an order, a parcel, a notification
 *  kind and/or a ride. */
data class OpenTarget(
    val orderId: String? = null,
    val parcelId: String? = null,
    val kind: String? = null,
    val rideId: String? = null,
)
