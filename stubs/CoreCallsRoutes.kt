/*
 * Part of the server replacement: the core calls the other apps make. The driver card of an
 * order for its customer or restaurant (with position and praise, the driver's selfie as the photo,
 * a map as a plain PNG, and a share link); an order's issues and tip; a ride's rating, share link
 * and the rider's cancel; and card payments. The payment gateway is billing that can't be had: its stand-in leaves
 * every payment PENDING, and only test code reports one paid (World.payReceived).
 */
package stubs

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.imageio.ImageIO
import website.orderapp.core.AccountType
import website.orderapp.core.DriverCard
import website.orderapp.core.DriverPosition
import website.orderapp.core.GivenCompliment
import website.orderapp.core.MenuItem
import website.orderapp.core.OptionChoice
import website.orderapp.core.OptionGroup
import website.orderapp.core.Order
import website.orderapp.core.OrderLine
import website.orderapp.core.OrderStatus
import website.orderapp.core.PaymentStarted
import website.orderapp.core.PaymentView
import website.orderapp.core.PlaceRequest
import website.orderapp.core.Praise
import website.orderapp.core.Ride
import website.orderapp.core.RideRating
import website.orderapp.core.ShareLink
import website.orderapp.core.ui.IssueRequest
import website.orderapp.core.ui.OrderIssue
import website.orderapp.core.ui.TipRequest

/** What the server keeps for these calls: issues by order, share tokens, card payments by reference. */
class CoreCalls {
    val issues = HashMap<String, MutableList<OrderIssue>>()
    /** Share token -> the order or ride it follows. */
    val shares = HashMap<String, String>()
    val payments = LinkedHashMap<String, Payment>()
}

/** A card payment for an order: who started it, its priced lines, and what the gateway said. */
class Payment(val reference: String, val accountId: String, val request: PlaceRequest, val lines: List<OrderLine>, val amountCents: Int) {
    var status = "PENDING"
    var orderId: String? = null
}

val World.core: CoreCalls get() = part { CoreCalls() }

/** The menus card orders are priced from: restaurant id -> its name and items. */
private val MENUS = mapOf(
    "ro1001" to ("Pasta Piccola" to listOf(
        MenuItem("m1", "Penne arrabbiata", priceCents = 1100, options = listOf(
            OptionGroup("g1", "Size", choices = listOf(OptionChoice("c1", "Regular"), OptionChoice("c2", "Large", 250))),
        )),
        MenuItem("m2", "Tiramisu", priceCents = 550),
    )),
)
private const val DELIVERY_FEE_CENTS = 350

private fun stamp() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/**
 * The gateway's word that [reference] is paid, which places the order. The gateway can't be had
 * here, so only test code calls this.
 */
fun World.payReceived(reference: String) {
    val p = core.payments.getValue(reference)
    if (p.status == "PAID") return
    val r = p.request
    val subtotal = p.lines.sumOf { it.lineTotalCents }
    val order = Order(
        id("o"), OrderStatus.PLACED, r.restaurantId, MENUS.getValue(r.restaurantId).first,
        customerName = byId(p.accountId)!!.fullName, notes = r.notes, subtotalCents = subtotal,
        deliveryFeeCents = p.amountCents - subtotal - r.tipCents, totalCents = p.amountCents, currencyCode = "EUR",
        orderType = r.orderType, paymentType = "CARD", tipCents = r.tipCents, placedAt = stamp(), items = p.lines,
    )
    jobs.orders[order.id] = order
    p.status = "PAID"
    p.orderId = order.id
}

/** The order's customer (orders carry the name, not the account) or its restaurant; else 403. */
private fun Call.follows(o: Order) {
    val customer = AccountType.CUSTOMER in user.roles && user.fullName == o.customerName
    if (!customer && user.id != o.restaurantId) throw Fail(403, "not_yours", "This order is not yours.")
}

private fun Call.rider(x: Ride) {
    if (x.riderUserId != user.id) throw Fail(403, "not_yours", "This ride is not yours.")
}

private fun Call.driverOf(o: Order): Account =
    o.driverUserId?.let { world.byId(it) } ?: throw Fail(404, "no_driver", "No driver has this order yet.")

/** The driver's card; the distance is to the restaurant for its staff, else to the delivery address. */
private fun Call.driverCard(o: Order): DriverCard {
    val a = driverOf(o)
    val d = a.part { DriverState() }
    val s = a.part { Standing() }
    val lat = d.latitude
    val lng = d.longitude
    val at = if (lat != null && lng != null) DriverPosition(lat, lng, s.reportedAt) else null
    val (toLat, toLng) = if (user.id == o.restaurantId) o.restaurantLatitude to o.restaurantLongitude
        else o.deliveryLatitude to o.deliveryLongitude
    val km = if (at != null && toLat != null && toLng != null) kmApart(at.latitude, at.longitude, toLat, toLng) else null
    val jobs = world.jobs.orders.values.count { it.driverUserId == a.id && it.status == OrderStatus.DELIVERED }
    val praise = Praise(
        s.stars.takeIf { it.isNotEmpty() }?.average(), s.stars.size, jobs,
        compliments = s.compliments.map { (label, count) -> GivenCompliment(label, count) },
    )
    return DriverCard(a.fullName, d.phone, d.vehicle, d.vehicle?.uppercase(), d.registration, hasPhoto = a.part { Selfies() }.shot != null, at, km, praise)
}

/** A plain white PNG of [w] by [h] with what [draw] puts on it. */
private fun png(w: Int, h: Int, draw: (Graphics2D) -> Unit): ByteArray {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color.WHITE
    g.fillRect(0, 0, w, h)
    draw(g)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

/** The driver as a filled dot and the delivery address as a ring, both fitted into 400 by 200. */
private fun deliveryMap(card: DriverCard, o: Order): ByteArray {
    val at = card.position ?: throw Fail(404, "no_position", "The driver has not reported a position yet.")
    val lats = listOfNotNull(at.latitude, o.deliveryLatitude)
    val lngs = listOfNotNull(at.longitude, o.deliveryLongitude)
    val latSpan = (lats.max() - lats.min()).coerceAtLeast(0.002)
    val lngSpan = (lngs.max() - lngs.min()).coerceAtLeast(0.002)
    fun x(lng: Double) = 40 + ((lng - lngs.min()) / lngSpan * 320).toInt()
    fun y(lat: Double) = 160 - ((lat - lats.min()) / latSpan * 120).toInt()
    return png(400, 200) { g ->
        g.color = Color.DARK_GRAY
        g.fillOval(x(at.longitude) - 8, y(at.latitude) - 8, 16, 16)
        val lat = o.deliveryLatitude
        val lng = o.deliveryLongitude
        if (lat != null && lng != null) {
            g.stroke = BasicStroke(3f)
            g.drawOval(x(lng) - 8, y(lat) - 8, 16, 16)
        }
    }
}

private fun token() = UUID.randomUUID().toString().replace("-", "").take(16)

fun StubServer.coreCallsRoutes() {
    // A finished ride of the seeded customer, driven by the seeded driver, for rating.
    world.jobs.rides["r9001"] = Ride(
        "r9001", "COMPLETED", "c1", "Cory Customer", pickupAddress = "Dam 1, Amsterdam", pickupLatitude = 52.3731,
        pickupLongitude = 4.8926, dropoffAddress = "Museumplein 6, Amsterdam", dropoffLatitude = 52.3579,
        dropoffLongitude = 4.8816, distanceKm = 2.1, totalCents = 1300, currencyCode = "EUR",
        driverUserId = "d1", driverName = "Dana Driver", completedAt = stamp(), closedAt = stamp(),
    )

    route("GET", "/api/driver/order/{id}") { c ->
        val o = c.world.order(c.p("id"))
        c.follows(o)
        ok(c.driverCard(o))
    }
    route("GET", "/api/driver/order/{id}/photo") { c ->
        val o = c.world.order(c.p("id"))
        c.follows(o)
        // The driver's photo is the selfie the server keeps for them.
        val shot = c.driverOf(o).part { Selfies() }.shot ?: throw Fail(404, "no_photo", "This driver has no photo yet.")
        Reply(200, shot, "image/jpeg")
    }
    route("GET", "/api/driver/order/{id}/map") { c ->
        val o = c.world.order(c.p("id"))
        c.follows(o)
        Reply(200, deliveryMap(c.driverCard(o), o), "image/png")
    }
    route("POST", "/api/driver/order/{id}/share") { c ->
        val o = c.world.order(c.p("id"))
        c.follows(o)
        c.driverOf(o)
        ok(ShareLink(token().also { c.world.core.shares[it] = o.id }))
    }

    route("GET", "/api/orders/{id}/issues") { c ->
        val o = c.world.order(c.p("id"))
        c.follows(o)
        ok(c.world.core.issues[o.id].orEmpty().toList())
    }
    route("POST", "/api/orders/{id}/issues") { c ->
        val o = c.world.order(c.p("id"))
        c.follows(o)
        val r = c.body<IssueRequest>()
        if (r.description.isBlank()) {
            throw Fail(400, "invalid", "Tell us what went wrong.", mapOf("description" to "Tell us what went wrong."))
        }
        val issue = OrderIssue(c.world.id("i"), r.category, r.description.trim(), createdAt = stamp())
        c.world.core.issues.getOrPut(o.id) { mutableListOf() } += issue
        c.world.jobs.orders[o.id] = o.copy(openIssues = o.openIssues + 1, issues = o.issues + 1)
        ok(issue)
    }
    route("POST", "/api/orders/{id}/tip") { c ->
        val o = c.world.order(c.p("id"))
        c.follows(o)
        val t = c.body<TipRequest>().tipCents
        if (t < 1) throw Fail(400, "invalid", "Choose a tip.", mapOf("tipCents" to "Choose a tip."))
        if (o.driverUserId == null || o.status == OrderStatus.REJECTED || o.status == OrderStatus.CANCELLED) {
            throw Fail(409, "no_driver", "There is no driver to tip on this order.")
        }
        val next = o.copy(tipCents = o.tipCents + t, totalCents = o.totalCents + t, driverPayCents = (o.driverPayCents ?: 0) + t)
        c.world.jobs.orders[o.id] = next
        ok(next)
    }

    route("POST", "/api/rides/{id}/rating") { c ->
        val x = c.world.ride(c.p("id"))
        c.rider(x)
        val r = c.body<RideRating>()
        if (r.stars !in 1..5) throw Fail(400, "invalid", "Choose one to five stars.", mapOf("stars" to "Choose one to five stars."))
        if (x.status != "COMPLETED") throw Fail(409, "wrong_step", "A ride is rated once it is over.")
        if (x.ratingStars != null) throw Fail(409, "already_rated", "You have already rated this ride.")
        x.driverUserId?.let { c.world.byId(it) }?.part { Standing() }?.stars?.add(r.stars)
        ok(x.copy(ratingStars = r.stars).also { c.world.jobs.rides[x.id] = it })
    }
    route("POST", "/api/rides/{id}/share") { c ->
        val x = c.world.ride(c.p("id"))
        c.rider(x)
        if (x.isFinished) throw Fail(409, "wrong_step", "This ride is over.")
        ok(ShareLink(token().also { c.world.core.shares[it] = x.id }))
    }
    // The rider's action: cancel, until the driver has picked them up.
    route("POST", "/api/rides/{id}/cancel") { c ->
        val x = c.world.ride(c.p("id"))
        c.rider(x)
        if (x.status != "REQUESTED" && x.status != "ACCEPTED") throw Fail(409, "wrong_step", "This ride can't be cancelled now.")
        ok(x.copy(status = "CANCELLED", cancelledBy = "RIDER", closedAt = stamp()).also { c.world.jobs.rides[x.id] = it })
    }

    // Card payment for an order: priced from the menu, answered with the gateway page to pay on.
    route("POST", "/api/payments/order") { c ->
        val r = c.body<PlaceRequest>()
        if (r.paymentType != "CARD") throw Fail(400, "invalid", "This path takes card payments only.")
        val (_, menu) = MENUS[r.restaurantId] ?: throw Fail(404, "not_found", "There is no such restaurant.")
        if (r.items.isEmpty()) throw Fail(400, "invalid", "Add something to your order.")
        val lines = r.items.map { l ->
            val item = menu.firstOrNull { it.id == l.menuItemId && it.available }
                ?: throw Fail(400, "invalid", "Something in your order is no longer on the menu.")
            if (l.quantity < 1) throw Fail(400, "invalid", "Order at least one ${item.name}.")
            val picked = item.options.flatMap { it.choices }.filter { it.id in l.optionIds }
            val unit = item.priceCents + picked.sumOf { it.priceCents }
            OrderLine(c.world.id("l"), item.name, unit, l.quantity, unit * l.quantity, picked.joinToString { it.name }.ifEmpty { null })
        }
        val fee = if (r.orderType == "DELIVERY") DELIVERY_FEE_CENTS else 0
        val p = Payment(c.world.id("pay"), c.user.id, r, lines, lines.sumOf { it.lineTotalCents } + fee + r.tipCents)
        c.world.core.payments[p.reference] = p
        ok(PaymentStarted(p.reference, "https://pay.example/checkout?ref=${p.reference}", p.amountCents, "EUR", testMode = true))
    }
    route("POST", "/api/payments/{ref}/confirm") { c ->
        val p = c.world.core.payments[c.p("ref")]?.takeIf { it.accountId == c.user.id }
            ?: throw Fail(404, "not_found", "There is no such payment.")
        ok(PaymentView(p.reference, "ORDER", p.status, p.amountCents, "EUR", orderId = p.orderId))
    }
}
