/*
 * Holds one order as a serializable value record: its status, restaurant, customer, driver, money,
 * codes, timing, ratings and line items, plus a short number derived from the id. Only id, status,
 * restaurantId and restaurantName must be given, and every other property has a default, so
 * partial data still builds an order.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Money amounts are whole Int cents. Input may leave out any defaulted property, which then takes
 * the default shown, such as currencyCode "ZAR". The number getter uses the whole id when it has
 * fewer than six characters, so id "a1b2" gives "#a1b2".
 */
@Serializable
data class Order(
    val id: String,
    val status: OrderStatus,
    val restaurantId: String,
    val restaurantName: String,
    val restaurantAddress: String? = null,
    val restaurantPhone: String? = null,
    val locale: String? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val deliveryAddress: String? = null,
    val deliveryLatitude: Double? = null,
    val deliveryLongitude: Double? = null,
    val restaurantLatitude: Double? = null,
    val restaurantLongitude: Double? = null,
    val distanceKm: Double? = null,
    val driverUserId: String? = null,
    val driverName: String? = null,
    val driverPhone: String? = null,
    val notes: String? = null,
    val subtotalCents: Int = 0,
    val deliveryFeeCents: Int = 0,
    val totalCents: Int = 0,
    val currencyCode: String = "ZAR",
    val orderType: String = "DELIVERY",
    val paymentType: String = "CASH",
    val serviceFeeCents: Int = 0,
    val tipCents: Int = 0,
    val driverPayCents: Int? = null,
    val commissionCents: Int? = null,
    val placedAt: String? = null,
    val prepMinutes: Int? = null,
    val readyBy: String? = null,
    val pickupCode: String? = null,
    val deliveryCode: String? = null,
    val driverCode: String? = null,
    val closeReason: String? = null,
    val restaurantStars: Int? = null,
    val driverStars: Int? = null,
    val deliveredAt: String? = null,
    val closedAt: String? = null,
    val safeDrop: SafeDrop? = null,
    val openIssues: Int = 0,
    val issues: Int = 0,
    val version: Int = 0,
    val items: List<OrderLine> = emptyList(),
) {
    /** Short order number: "#" followed by the last six characters of the id. */
    val number: String get() = "#" + id.takeLast(6)
}
