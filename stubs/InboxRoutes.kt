/*
 * Part of the server replacement: each account's notifications, newest first. Every route answers
 * the inbox as it now stands; other route files add a notification through World.notify when a
 * job changes.
 */
package stubs

import java.time.Instant
import java.time.temporal.ChronoUnit
import website.orderapp.core.NotificationInbox
import website.orderapp.core.NotificationItem

/** An account's notifications, newest first. */
class Inbox {
    val items = mutableListOf<NotificationItem>()
}

fun Account.inbox(): NotificationInbox {
    val items = part { Inbox() }.items
    return NotificationInbox(items.count { !it.read }, items.toList())
}

/** Adds a notification for [a], as the server does when one of its jobs changes. */
fun World.notify(
    a: Account,
    kind: String,
    title: String,
    body: String,
    orderId: String? = null,
    parcelId: String? = null,
    rideId: String? = null,
    minutesAgo: Long = 0,
) {
    val at = Instant.now().minus(minutesAgo, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString()
    a.part { Inbox() }.items.add(0, NotificationItem(id("n"), kind, title, body, orderId, parcelId, rideId, at))
}

fun StubServer.inboxRoutes() {
    val driver = world.byId("d1")!!
    world.notify(driver, "RIDE_WAITING", "A ride is waiting", "Stationsplein 1, Amsterdam", rideId = "r1001", minutesAgo = 90)
    world.notify(driver, "ORDER_PICKED_UP", "Pizza Nord: on its way", "You collected the order.", orderId = "o2001", minutesAgo = 30)
    world.notify(driver, "ORDER_WAITING", "An order is waiting", "Pasta Piccola, Spuistraat 12", orderId = "o1001", minutesAgo = 2)

    fun Call.item(): NotificationItem =
        user.part { Inbox() }.items.firstOrNull { it.id == p("id") } ?: throw Fail(404, "not_found", "There is no such notification.")

    route("GET", "/api/notifications") { ok(it.user.inbox()) }

    route("DELETE", "/api/notifications") { call ->
        call.user.part { Inbox() }.items.clear()
        ok(call.user.inbox())
    }

    route("POST", "/api/notifications/read-all") { call ->
        val items = call.user.part { Inbox() }.items
        items.replaceAll { it.copy(read = true) }
        ok(call.user.inbox())
    }

    route("POST", "/api/notifications/{id}/read") { call ->
        val items = call.user.part { Inbox() }.items
        val n = call.item()
        items[items.indexOf(n)] = n.copy(read = true)
        ok(call.user.inbox())
    }

    route("DELETE", "/api/notifications/{id}") { call ->
        call.user.part { Inbox() }.items.remove(call.item())
        ok(call.user.inbox())
    }
}
