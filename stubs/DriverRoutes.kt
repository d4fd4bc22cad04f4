/*
 * Part of the server replacement: the driver's side of the deliveries tab. The profile with its
 * driver part, the standing (required actions worked out from what is saved, a hold, stats), the
 * checklist of documents, the pickup reach, duty (refused while an action or a hold stands), the
 * position report, compliments and awards, and where it is busy with its map. Seeds
 * needs@orderapp.test (required actions), paused@orderapp.test (a hold) and
 * expiring@orderapp.test (insurance running out), each with password driver123.
 */
package stubs

import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO
import kotlin.math.cos
import website.orderapp.core.AccountType
import website.orderapp.core.Award
import website.orderapp.core.Checklist
import website.orderapp.core.ChecklistItem
import website.orderapp.core.DriverHold
import website.orderapp.core.DriverStanding
import website.orderapp.core.DriverStats
import website.orderapp.core.DutyRequest
import website.orderapp.core.GeoPoint
import website.orderapp.core.GivenCompliment
import website.orderapp.core.Hot
import website.orderapp.core.HotPlace
import website.orderapp.core.OrderStatus
import website.orderapp.core.PickupDistance
import website.orderapp.core.PickupRequest
import website.orderapp.core.Praise
import website.orderapp.core.ProfileView
import website.orderapp.core.RequiredAction

/** The furthest pickup radius the platform offers. */
const val PLATFORM_KM = 15.0

/** How far back "busy right now" looks. */
private const val HOT_MINUTES = 90

/** A document on file: its status and the day it runs out, if it does. */
class Paper(val code: String, val label: String, var status: String, var expires: LocalDate?)

/** What the server keeps of a driver's standing (account.part { Standing() }). */
class Standing {
    var hold: DriverHold? = null
    val papers = mutableListOf(
        Paper("LICENCE", "Driving licence", "APPROVED", LocalDate.now().plusYears(3)),
        Paper("INSURANCE", "Insurance", "APPROVED", LocalDate.now().plusDays(200)),
    )
    var work = listOf("DELIVERY", "PARCELS", "RIDES")
    var memberSince = "2023-04-03T09:00:00Z"
    /** Customers' star ratings of this driver and the compliments they gave. */
    val stars = mutableListOf<Int>()
    val compliments = linkedMapOf<String, Int>()
    var reports = 0
    var openReports = 0
    /** When the position was last reported; null while only the base is known. */
    var reportedAt: String? = null
}

private fun Call.standing() = user.part { Standing() }
private fun Call.driver() = user.part { DriverState() }
private fun Call.delivered() = world.jobs.orders.values.count { it.driverUserId == user.id && it.status == OrderStatus.DELIVERED }

/** The driver's standing, its required actions worked out from what is saved. */
fun Call.driverStanding(): DriverStanding {
    val d = driver()
    val s = standing()
    val actions = buildList {
        if (d.phone.isNullOrBlank()) add(RequiredAction("PHONE", "Add your phone number", "Restaurants and customers call you on it."))
        if (d.addressLine1.isBlank() || d.latitude == null) {
            add(RequiredAction("ADDRESS", "Set the address you work from", "Jobs are offered around it."))
        }
        if (d.vehicle.isNullOrBlank()) add(RequiredAction("VEHICLE", "Choose your vehicle", "It decides which jobs fit you."))
        if (checklist().remaining > 0) {
            add(RequiredAction("DOCUMENTS", "Upload your documents", "Your driving licence and insurance must be approved."))
        }
        s.hold?.let { add(RequiredAction("HOLD", "Your deliveries are paused", it.reason)) }
    }
    val rated = s.stars.size
    val positive = s.stars.count { it >= 4 }
    return DriverStanding(
        hold = s.hold,
        stats = DriverStats(delivered(), s.memberSince, null, rated, positive, s.reports, s.openReports),
        satisfactionPercent = if (rated == 0) null else positive * 100 / rated,
        vehicleRegistration = d.registration,
        actions = actions,
    )
}

/** The documents, with days left until each runs out; a missing or expired one is still to do. */
fun Call.checklist(): Checklist {
    val today = LocalDate.now()
    val items = standing().papers.map {
        ChecklistItem(it.code, it.label, it.status, it.expires?.let { e -> ChronoUnit.DAYS.between(today, e).toInt() })
    }
    val remaining = items.count { it.status != "APPROVED" || (it.expiresInDays ?: 1) < 0 }
    return Checklist(driver().vehicle?.trim()?.uppercase(), remaining, remaining == 0, standing().work, items)
}

private fun DriverState.reach() = PickupDistance(pickupKm, PLATFORM_KM, pickupKm ?: PLATFORM_KM)

/** Busy places within the driver's radius: jobs started lately and finished ones ("usual"), by pickup. */
fun Call.hot(): Hot {
    val d = driver()
    val lat = d.latitude ?: BASE_LATITUDE
    val lng = d.longitude ?: BASE_LONGITUDE
    val radius = d.pickupKm ?: PLATFORM_KM
    val since = Instant.now().minus(HOT_MINUTES.toLong(), ChronoUnit.MINUTES).toString()
    class Start(val lat: Double, val lng: Double, val near: String, val at: String?, val finished: Boolean)
    val j = world.jobs
    val starts = j.orders.values.mapNotNull { o ->
        o.restaurantLatitude?.let { Start(it, o.restaurantLongitude!!, o.restaurantAddress.orEmpty(), o.placedAt, o.status.isFinished) }
    } + j.parcels.values.map { Start(it.pickupLatitude, it.pickupLongitude, it.pickupAddress, it.placedAt, it.isFinished) } +
        j.rides.values.map { Start(it.pickupLatitude, it.pickupLongitude, it.pickupAddress, it.requestedAt, it.isFinished) }
    val places = starts.groupBy { it.lat to it.lng }.map { (at, here) ->
        HotPlace(
            at.first, at.second,
            recent = here.count { !it.finished && (it.at ?: "") >= since },
            usual = here.count { it.finished },
            near = here.first().near.substringBefore(',').ifBlank { null },
            kmAway = kmApart(lat, lng, at.first, at.second),
        )
    }.filter { it.kmAway <= radius && (it.recent > 0 || it.usual > 0) }.sortedByDescending { it.recent }
    return Hot(lat, lng, standing().reportedAt != null, radius, HOT_MINUTES, places.sumOf { it.recent }, places.sumOf { it.usual }, places)
}

/** The busy places drawn around the driver: a diamond for the driver, a dot or a dashed ring per place. */
private fun hotMap(h: Hot): ByteArray {
    val img = BufferedImage(560, 400, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color.WHITE
    g.fillRect(0, 0, 560, 400)
    val perKm = 180 / h.radiusKm.coerceAtLeast(0.5)
    fun x(lng: Double) = 280 + ((lng - h.longitude) * 111.32 * cos(Math.toRadians(h.latitude)) * perKm).toInt()
    fun y(lat: Double) = 200 - ((lat - h.latitude) * 110.57 * perKm).toInt()
    g.color = Color.LIGHT_GRAY
    g.drawOval(100, 20, 360, 360)
    g.color = Color.DARK_GRAY
    for (p in h.places) {
        if (p.recent > 0) g.fillOval(x(p.longitude) - 8, y(p.latitude) - 8, 16, 16)
        else {
            g.stroke = BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(4f, 4f), 0f)
            g.drawOval(x(p.longitude) - 8, y(p.latitude) - 8, 16, 16)
        }
    }
    g.color = Color.BLACK
    g.fillPolygon(intArrayOf(280, 290, 280, 270), intArrayOf(190, 200, 210, 200), 4)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

private fun award(code: String, family: String, title: String, have: Int, need: Int) =
    Award(code, family, title, have >= need, have, need)

/** A seeded driver who works from a place in the city, with [setUp] for what sets it apart. */
private fun StubServer.seedDriver(email: String, name: String, lat: Double, lng: Double, setUp: (DriverState, Standing) -> Unit) {
    world.accounts += Account(world.id("d"), email, "driver123", name, mutableListOf(AccountType.DRIVER)).also {
        val d = it.part { DriverState() }
        d.phone = "+31 20 555 0177"; d.vehicle = "Bicycle"; d.addressLine1 = "Nieuwmarkt 4"; d.city = "Amsterdam"
        d.latitude = lat; d.longitude = lng
        setUp(d, it.part { Standing() })
    }
}

fun StubServer.driverRoutes() {
    world.byId("d1")!!.apply {
        part { DriverState() }.apply { latitude = BASE_LATITUDE; longitude = BASE_LONGITUDE; pickupKm = 5.0 }
        part { Standing() }.apply {
            stars += listOf(5, 5, 4, 5, 3, 5, 5, 4, 5, 5, 5, 2)
            compliments += mapOf("Friendly" to 7, "Fast delivery" to 5, "Careful with the food" to 2)
        }
    }
    seedDriver("needs@orderapp.test", "Nell Needs", 52.3728, 4.9003) { d, s ->
        d.phone = null; d.vehicle = null
        s.papers.forEach { it.status = "MISSING"; it.expires = null }
    }
    seedDriver("paused@orderapp.test", "Pat Paused", 52.3702, 4.8952) { _, s ->
        s.hold = DriverHold("A customer report is being looked into.", "2025-01-10T12:00:00Z")
    }
    seedDriver("expiring@orderapp.test", "Eve Expiring", 52.3690, 4.8850) { _, s ->
        s.papers.first { it.code == "INSURANCE" }.expires = LocalDate.now().plusDays(12)
    }

    route("GET", "/api/profile") { c ->
        ok(ProfileView(if (AccountType.DRIVER in c.user.roles) c.driver().driverProfile() else null))
    }
    route("GET", "/api/driver/standing") { ok(it.driverStanding()) }
    route("GET", "/api/driver/checklist") { ok(it.checklist()) }
    route("GET", "/api/profile/pickup-distance") { ok(it.driver().reach()) }
    route("PUT", "/api/profile/pickup-distance") { c ->
        val km = c.body<PickupRequest>().km
        if (km != null && (km <= 0 || km > PLATFORM_KM)) {
            throw Fail(422, "invalid", "Choose a distance up to ${PLATFORM_KM.toInt()} km.", mapOf("km" to "Out of range."))
        }
        c.driver().pickupKm = km
        ok(c.driver().reach())
    }
    route("PUT", "/api/profile/duty") { c ->
        val on = c.body<DutyRequest>().available
        if (on) {
            val standing = c.driverStanding()
            if (standing.hold != null) throw Fail(409, "on_hold", "Your deliveries are paused until OrderApp has finished its review.")
            standing.actions.firstOrNull()?.let { throw Fail(409, "required_action", "${it.title} before going on duty.") }
        }
        c.driver().available = on
        ok(c.driver().driverProfile())
    }
    route("PUT", "/api/driver/position") { c ->
        val at = c.body<GeoPoint>()
        c.driver().latitude = at.latitude
        c.driver().longitude = at.longitude
        c.standing().reportedAt = Instant.now().toString()
        empty()
    }
    route("GET", "/api/driver/praise") { c ->
        val s = c.standing()
        val jobs = c.delivered()
        val years = ChronoUnit.YEARS.between(Instant.parse(s.memberSince).atOffset(ZoneOffset.UTC), Instant.now().atOffset(ZoneOffset.UTC)).toInt()
        val fives = s.stars.count { it == 5 }
        ok(Praise(
            rating = if (s.stars.isEmpty()) null else s.stars.average(), ratings = s.stars.size, jobs = jobs, years = years,
            compliments = s.compliments.map { (label, count) -> GivenCompliment(label, count) },
            awards = listOf(
                award("JOBS_10", "jobs", "10 deliveries", jobs, 10),
                award("JOBS_100", "jobs", "100 deliveries", jobs, 100),
                award("FIVE_10", "stars", "10 five-star ratings", fives, 10),
                award("YEAR_1", "years", "A year with OrderApp", years, 1),
            ),
        ))
    }
    route("GET", "/api/driver/hot") { ok(it.hot()) }
    route("GET", "/api/driver/hot/map") { Reply(200, hotMap(it.hot()), "image/png") }
}
