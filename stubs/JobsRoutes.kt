/*
 * Part of the server replacement: the jobs drivers carry (orders, parcels, rides), seeded around
 * the ready driver's base, the driver's lists of them and their actions as a state machine: take a
 * waiting job (on duty, and only while no other driver has it), collect and deliver with the
 * 4-digit codes, hand back, ask for a safe drop with a note, and leave it in a safe place once its
 * photo is in. Every action answers the job as it now stands; a change of status is told in the
 * driver's inbox.
 */
package stubs

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import website.orderapp.core.AccountType
import website.orderapp.core.ActRequest
import website.orderapp.core.Order
import website.orderapp.core.OrderStatus
import website.orderapp.core.OrderStatus.ACCEPTED
import website.orderapp.core.OrderStatus.DELIVERED
import website.orderapp.core.OrderStatus.PICKED_UP
import website.orderapp.core.OrderStatus.READY
import website.orderapp.core.Page
import website.orderapp.core.Parcel
import website.orderapp.core.Ride
import website.orderapp.core.SafeDrop

/** Every job the server keeps, by id in seeding order, and the safe-drop photos by job id. */
class Jobs {
    val orders = LinkedHashMap<String, Order>()
    val parcels = LinkedHashMap<String, Parcel>()
    val rides = LinkedHashMap<String, Ride>()
    val photos = HashMap<String, ByteArray>()
}

val World.jobs: Jobs get() = part { Jobs() }
fun World.order(id: String) = jobs.orders[id] ?: throw Fail(404, "not_found", "There is no such order.")
fun World.parcel(id: String) = jobs.parcels[id] ?: throw Fail(404, "not_found", "There is no such parcel.")
fun World.ride(id: String) = jobs.rides[id] ?: throw Fail(404, "not_found", "There is no such ride.")

/** The ready driver's base, where distances are measured from until a position is reported. */
const val BASE_LATITUDE = 52.370
const val BASE_LONGITUDE = 4.890

/** Orders a driver may take: accepted by the restaurant or ready, with no driver yet. */
private val WAITING = listOf(ACCEPTED, READY)

/** A status as words in the driver's inbox, e.g. "PICKED_UP" gives "picked up". */
private fun words(status: String) = status.lowercase().replace('_', ' ')

private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/** Great-circle distance in km. */
fun kmApart(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    fun rad(d: Double) = Math.PI * d / 180
    val h = sin(rad(lat2 - lat1) / 2).pow(2) + cos(rad(lat1)) * cos(rad(lat2)) * sin(rad(lng2 - lng1) / 2).pow(2)
    return 2 * 6371.0088 * asin(sqrt(h))
}

/** Whether a pickup lies within the driver's pickup radius (from position, else base); ?all=true lifts it. */
fun Call.inReach(lat: Double?, lng: Double?): Boolean {
    val d = user.part { DriverState() }
    val km = d.pickupKm ?: return true
    if (query["all"] == "true" || lat == null || lng == null) return true
    return kmApart(d.latitude ?: BASE_LATITUDE, d.longitude ?: BASE_LONGITUDE, lat, lng) <= km
}

/** The orders waiting for a driver within this driver's reach. */
fun Call.waitingOrders() = world.jobs.orders.values.filter {
    it.driverUserId == null && it.status in WAITING && inReach(it.restaurantLatitude, it.restaurantLongitude)
}

private fun Call.act() = if (text.isBlank()) ActRequest() else body<ActRequest>()

private fun step(ok: Boolean) {
    if (!ok) throw Fail(409, "wrong_step", "This job is not at that step any more.")
}

/** A waiting job is taken only by a driver on duty, and only while no other driver has it. */
private fun Call.taking(driver: String?) {
    if (driver != null && driver != user.id) throw Fail(409, "taken", "Another driver has already taken this job.")
    if (!user.part { DriverState() }.available) throw Fail(409, "off_duty", "Go on duty to take jobs.")
}

private fun Call.mine(driver: String?) {
    if (driver != user.id) throw Fail(403, "not_yours", "This job is not yours.")
}

private fun code(given: String?, wanted: String?, what: String) {
    if (given?.trim() != wanted) throw Fail(422, "wrong_code", "That $what code is not right. Ask for it again.")
}

fun StubServer.jobsRoutes() {
    world.accounts += Account("d2", "other@orderapp.test", "other123", "Sam Other", mutableListOf(AccountType.DRIVER))
    seedJobs(world.jobs)

    route("GET", "/api/orders/available") { ok(it.waitingOrders()) }
    route("GET", "/api/orders/deliveries") { c ->
        val mine = c.world.jobs.orders.values.filter { it.driverUserId == c.user.id }
        if (c.query["part"] == "finished") {
            val done = mine.filter { it.status.isFinished }.sortedByDescending { it.deliveredAt ?: it.closedAt }
            val limit = c.query["limit"]?.toInt() ?: 20
            val offset = c.query["offset"]?.toInt() ?: 0
            ok(Page(done.drop(offset).take(limit), done.size, limit, offset))
        } else ok(mine.filterNot { it.status.isFinished })
    }
    route("GET", "/api/parcels/available") { c ->
        ok(c.world.jobs.parcels.values.filter { it.driverUserId == null && it.status == "PLACED" && c.inReach(it.pickupLatitude, it.pickupLongitude) })
    }
    route("GET", "/api/parcels/carrying") { c ->
        ok(c.world.jobs.parcels.values.filter { it.driverUserId == c.user.id && !it.isFinished })
    }
    route("GET", "/api/rides/available") { c ->
        ok(c.world.jobs.rides.values.filter { it.driverUserId == null && it.status == "REQUESTED" && c.inReach(it.pickupLatitude, it.pickupLongitude) })
    }
    route("GET", "/api/rides/driving") { c ->
        ok(c.world.jobs.rides.values.filter { it.driverUserId == c.user.id && !it.isFinished })
    }

    for (act in listOf("accept", "pickup", "deliver", "release", "unreachable", "leave")) {
        route("POST", "/api/orders/{id}/$act") { c ->
            val o = c.world.order(c.p("id"))
            val r = c.act()
            val at = now()
            if (act == "accept") c.taking(o.driverUserId) else c.mine(o.driverUserId)
            val next = when (act) {
                "accept" -> { step(o.status in WAITING)
                    o.copy(driverUserId = c.user.id, driverName = c.user.fullName, driverPhone = c.user.part { DriverState() }.phone) }
                "pickup" -> { step(o.status == READY); code(r.code, o.pickupCode, "pickup"); o.copy(status = PICKED_UP) }
                "deliver" -> { step(o.status == PICKED_UP); code(r.code, o.deliveryCode, "delivery")
                    o.copy(status = DELIVERED, deliveredAt = at, closedAt = at) }
                "release" -> { step(o.status in WAITING); o.copy(driverUserId = null, driverName = null, driverPhone = null) }
                "unreachable" -> { step(o.status == PICKED_UP && o.safeDrop == null)
                    o.copy(safeDrop = SafeDrop(requestedAt = at, requestNote = r.reason)) }
                else -> { step(o.status == PICKED_UP && o.safeDrop?.photoAt != null)
                    o.copy(status = DELIVERED, deliveredAt = at, closedAt = at, safeDrop = o.safeDrop!!.copy(note = r.reason)) }
            }
            c.world.jobs.orders[o.id] = next
            if (next.status != o.status) c.world.notify(c.user, "ORDER_${next.status}", "${o.restaurantName}: ${words(next.status.name)}", o.number, orderId = o.id)
            ok(next)
        }
    }
    for (act in listOf("accept", "pickup", "deliver", "release", "unreachable", "leave")) {
        route("POST", "/api/parcels/{id}/$act") { c ->
            val p = c.world.parcel(c.p("id"))
            val r = c.act()
            val at = now()
            if (act == "accept") c.taking(p.driverUserId) else c.mine(p.driverUserId)
            val next = when (act) {
                "accept" -> { step(p.status == "PLACED")
                    p.copy(driverUserId = c.user.id, driverName = c.user.fullName, driverPhone = c.user.part { DriverState() }.phone) }
                "pickup" -> { step(p.status == "PLACED"); code(r.code, p.pickupCode, "pickup"); p.copy(status = "PICKED_UP") }
                "deliver" -> { step(p.status == "PICKED_UP"); code(r.code, p.deliveryCode, "delivery"); p.copy(status = "DELIVERED") }
                "release" -> { step(p.status == "PLACED"); p.copy(driverUserId = null, driverName = null, driverPhone = null) }
                "unreachable" -> { step(p.status == "PICKED_UP" && p.safeDrop == null)
                    p.copy(safeDrop = SafeDrop(requestedAt = at, requestNote = r.reason)) }
                else -> { step(p.status == "PICKED_UP" && p.safeDrop?.photoAt != null)
                    p.copy(status = "DELIVERED", safeDrop = p.safeDrop!!.copy(note = r.reason)) }
            }
            c.world.jobs.parcels[p.id] = next
            if (next.status != p.status) c.world.notify(c.user, "PARCEL_${next.status}", "${p.number}: ${words(next.status)}", p.dropoffAddress, parcelId = p.id)
            ok(next)
        }
    }
    for (act in listOf("accept", "pickup", "complete", "release")) {
        route("POST", "/api/rides/{id}/$act") { c ->
            val x = c.world.ride(c.p("id"))
            val r = c.act()
            val at = now()
            if (act == "accept") c.taking(x.driverUserId) else c.mine(x.driverUserId)
            val d = c.user.part { DriverState() }
            val next = when (act) {
                "accept" -> { step(x.status == "REQUESTED")
                    x.copy(status = "ACCEPTED", driverUserId = c.user.id, driverName = c.user.fullName, driverPhone = d.phone,
                        vehicle = d.vehicle, vehicleRegistration = d.registration) }
                "pickup" -> { step(x.status == "ACCEPTED"); code(r.code, x.pickupCode, "pickup"); x.copy(status = "PICKED_UP") }
                "complete" -> { step(x.status == "PICKED_UP"); x.copy(status = "COMPLETED", completedAt = at, closedAt = at) }
                else -> { step(x.status == "ACCEPTED")
                    x.copy(status = "REQUESTED", driverUserId = null, driverName = null, driverPhone = null, vehicle = null, vehicleRegistration = null) }
            }
            c.world.jobs.rides[x.id] = next
            if (next.status != x.status) c.world.notify(c.user, "RIDE_${next.status}", "${x.number}: ${words(next.status)}", x.dropoffAddress, rideId = x.id)
            ok(next)
        }
    }

    // The photo is kept as sent; the job then has it, which lets "leave" end it.
    route("PUT", "/api/orders/{id}/drop-photo") { c ->
        val o = c.world.order(c.p("id"))
        c.mine(o.driverUserId)
        step(o.status == PICKED_UP && o.safeDrop?.allowedAt != null)
        c.world.jobs.photos[o.id] = c.body
        ok(o.copy(safeDrop = o.safeDrop!!.copy(photoAt = now())).also { c.world.jobs.orders[o.id] = it })
    }
    route("PUT", "/api/parcels/{id}/drop-photo") { c ->
        val p = c.world.parcel(c.p("id"))
        c.mine(p.driverUserId)
        step(p.status == "PICKED_UP" && p.safeDrop?.allowedAt != null)
        c.world.jobs.photos[p.id] = c.body
        ok(p.copy(safeDrop = p.safeDrop!!.copy(photoAt = now())).also { c.world.jobs.parcels[p.id] = it })
    }
}

/**
 * Waiting orders a few hundred metres from the base and one about 12 km out, one taken by another
 * driver, a picked-up order and parcel of the ready driver with a safe drop allowed, a waiting
 * parcel and ride, and 25 finished deliveries for the history.
 */
private fun seedJobs(j: Jobs) {
    val at = now()
    fun order(id: String, restaurant: String, address: String, lat: Double, lng: Double, status: OrderStatus, codes: String) =
        Order(id, status, "r$id", restaurant, restaurantAddress = address, restaurantPhone = "+31 20 555 0150",
            restaurantLatitude = lat, restaurantLongitude = lng, customerName = "Cory Customer", customerPhone = "+31 20 555 0199",
            deliveryAddress = "Keizersgracht 120, Amsterdam", deliveryLatitude = 52.3765, deliveryLongitude = 4.8860,
            subtotalCents = 2200, deliveryFeeCents = 350, totalCents = 2550, currencyCode = "EUR", driverPayCents = 450,
            placedAt = at, pickupCode = codes.take(4), deliveryCode = codes.drop(4))
    listOf(
        order("o1001", "Pasta Piccola", "Spuistraat 12, Amsterdam", 52.3725, 4.8905, READY, "48211734"),
        order("o1002", "Green Bowl", "Rozengracht 40, Amsterdam", 52.3740, 4.8800, ACCEPTED, "33078841"),
        order("o1003", "Sushi Kade", "Amstel 50, Amsterdam", 52.3660, 4.8990, READY, "61202095"),
        order("o1004", "Harbour Fish", "Westzijde 20, Zaandam", 52.4650, 4.8150, READY, "70433388"),
        order("o1005", "Burger Barn", "Leidseplein 8, Amsterdam", 52.3640, 4.8830, READY, "12125656")
            .copy(driverUserId = "d2", driverName = "Sam Other"),
        order("o2001", "Pizza Nord", "Haarlemmerstraat 70, Amsterdam", 52.3800, 4.8890, PICKED_UP, "54029176")
            .copy(driverUserId = "d1", driverName = "Dana Driver", safeDrop = SafeDrop(at, "Nobody answers the door or the phone.", at, "The customer asked to leave it by the door.")),
    ).forEach { j.orders[it.id] = it }
    for (i in 1..25) {
        val done = Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(i.toLong(), ChronoUnit.HOURS).toString()
        val id = "o9%03d".format(i)
        j.orders[id] = order(id, "Pasta Piccola", "Spuistraat 12, Amsterdam", 52.3725, 4.8905, DELIVERED, "00000000")
            .copy(driverUserId = "d1", driverName = "Dana Driver", deliveredAt = done, closedAt = done)
    }
    fun parcel(id: String, status: String, codes: String) =
        Parcel(id, status, "SMALL", "Documents", "Mia Sender", "+31 20 555 0133", "Herengracht 300, Amsterdam", 52.3700, 4.8870,
            "Ravi Receiver", "+31 20 555 0144", "Javaplein 5, Amsterdam", 52.3640, 4.9400, distanceKm = 3.7,
            totalCents = 1200, driverPayCents = 600, currencyCode = "EUR", placedAt = at, pickupCode = codes.take(4), deliveryCode = codes.drop(4))
    j.parcels["p1001"] = parcel("p1001", "PLACED", "59302468")
    j.parcels["p2001"] = parcel("p2001", "PICKED_UP", "13578642")
        .copy(driverUserId = "d1", driverName = "Dana Driver", safeDrop = SafeDrop(at, "The receiver does not answer.", at, "The receiver asked to leave it with the neighbour."))
    j.rides["r1001"] = Ride("r1001", "REQUESTED", "c1", "Cory Customer", "+31 20 555 0199", "Stationsplein 1, Amsterdam", 52.3791, 4.9003,
        "Museumplein 6, Amsterdam", 52.3579, 4.8816, distanceKm = 2.7, totalCents = 1500, driverPayCents = 900,
        currencyCode = "EUR", requestedAt = at, pickupCode = "7315")
}
