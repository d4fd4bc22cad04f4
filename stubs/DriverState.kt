/*
 * Part of the server replacement: what the server keeps for a driver account, shared by the route
 * files (account.part { DriverState() }). Route files add the fields their paths need.
 */
package stubs

class DriverState {
    /** On duty. */
    var available = false
    /** The last reported position. */
    var latitude: Double? = null
    var longitude: Double? = null
    /** The personal pickup radius; null means the whole platform area. */
    var pickupKm: Double? = null
    /** The saved driver details (PUT /api/profile/driver) and the vehicle registration. */
    var phone: String? = null
    var vehicle: String? = null
    var addressLine1 = ""
    var addressLine2: String? = null
    var city: String? = null
    var postalCode: String? = null
    var registration: String? = null
    /** The shop balance in cents, and the driver's shop orders, newest first. */
    var shopBalanceCents = 0
    val shopOrders = mutableListOf<website.orderapp.driver.ShopOrder>()
}
