/*
 * Builds parts of the driver's deliveries screen in Compose and decides which actions a courier is
 * offered on a parcel or an order. The list items pass taps on required actions, selfie and reach
 * cards on to profile navigation, web links, or jobs launched in a caller-supplied CoroutineScope,
 * and several of them share one Live<Board> that those jobs and reloads act on. UI flags live in
 * MutableState objects owned by the caller. The two action builders apply the same safe-drop rules
 * to their own data types, and the stats row draws standing figures as tiles.
 */
package website.orderapp.driver

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import website.orderapp.core.DriverStanding
import website.orderapp.core.Order
import website.orderapp.core.OrderStatus
import website.orderapp.core.Parcel
import website.orderapp.core.PickupDistance
import website.orderapp.core.RequiredAction
import website.orderapp.core.SelfieState
import website.orderapp.core.ui.Live
import website.orderapp.core.ui.OrderAction
import website.orderapp.core.ui.openLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Month and year shown in the "with OrderApp since" tile. */
private val monthYear = DateTimeFormatter.ofPattern("MMM yyyy")

@Composable
private fun LazyItemScope.deliveriesStopsItem(
    stops: List<RequiredAction>,
    openProfile: () -> Unit,
    context: Context,
) {
    // Required actions are routed by code. PHONE and ADDRESS open the profile, and HOLD opens the
    // contact page under api.baseUrl. Every other code, including unknown ones, falls through to
    // the onboarding page.
    RequiredActionsCard(stops) { a ->
        when (a.code) {
            "PHONE", "ADDRESS" -> openProfile()
            "HOLD" -> openLink(context, "${api.baseUrl}/#/contact")
            else -> openLink(context, "${api.baseUrl}/#/onboarding")
        }
    }
}

@Composable
private fun LazyItemScope.deliveriesSelfieItem(selfie: SelfieState, live: Live<Board>) {
    // Whatever the selfie card reports back, the only response is a reload of the shared board.
    SelfieCard(selfie) { live.reload() }
}

@Composable
private fun LazyItemScope.deliveriesReachItem(
    reach: PickupDistance,
    showAll: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    live: Live<Board>,
) {
    // The show-all toggle writes the new value into showAll before launching showAllJob, so the
    // job and the next recomposition already see the new value. A chosen distance is passed with
    // showAll to reachChosenJob.
    ReachCard(
        reach,
        showAll.value,
        { km -> scope.launch { reachChosenJob(km, showAll, live, snackbar) } },
        { checked -> showAll.value = checked; scope.launch { showAllJob(live) } },
    )
}

private fun deliveriesTabDutyClick(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    live: Live<Board>,
    snackbar: SnackbarHostState,
) {
    // The checking flag is cleared synchronously before any duty work is launched.
    checking.value = false
    scope.launch { setDutyJob() }
    setDuty(scope, live, snackbar, true)
}

/** The actions a courier can take on a parcel, by its status. */
fun parcelActions(p: Parcel): List<OrderAction> = when (p.status) {
    "PLACED" -> listOf(
        OrderAction("pickup", "Collected", Icons.Filled.Inventory2, main = true,
            askCode = "Ask the sender for the 4-digit pickup code on this parcel."),
        OrderAction("release", "Hand back", Icons.AutoMirrored.Filled.Undo,
            detail = "Another driver in the area can then take it."),
    )
    "PICKED_UP" -> listOf(
        OrderAction("deliver", "Delivered", Icons.Filled.Check, main = true,
            askCode = "Ask the receiver for their 4-digit delivery code."),
    ) + when {
        // Branch order matters. allowedAt is tested before requestedAt, so a drop with both set
        // takes this branch. If it is allowed but photoAt is null, no extra action is added. For
        // example, a PICKED_UP parcel with allowedAt set and no photo offers only "deliver".
        p.safeDrop?.allowedAt != null -> if (p.safeDrop?.photoAt != null) listOf(
            OrderAction("leave", "Left in a safe place", Icons.Filled.Check, main = true,
                askNote = "Where did you leave it? The sender reads this."),
        ) else emptyList()
        // Once a safe drop has been requested but not yet allowed, "unreachable" is hidden so it
        // cannot be asked for again. Only "deliver" remains.
        p.safeDrop?.requestedAt != null -> emptyList()
        else -> listOf(
            OrderAction("unreachable", "I can't reach the receiver", Icons.Filled.Shield,
                askNote = "OrderApp support is told, and decides whether you may leave the parcel in a safe place. What have you tried?"),
        )
    }
    "RETURNING" -> listOf(
        OrderAction("returned", "Back with the sender", Icons.AutoMirrored.Filled.Undo, main = true,
            askCode = "Ask the sender for their 4-digit pickup code - the same one they gave you at pickup."),
    )
    else -> emptyList()
}

/** The actions a driver can take on one of their orders, by its status. */
fun mineActions(order: Order): List<OrderAction> {
    // This one release action is reused for READY and for every status other than PICKED_UP. So,
    // unlike parcelActions, an order in any other status still gets "Hand back" rather than an
    // empty list.
    val release = OrderAction("release", "Hand back", Icons.AutoMirrored.Filled.Undo,
        detail = "Another driver in the area can then take it.")
    val drop = order.safeDrop
    return when (order.status) {
        OrderStatus.READY -> listOf(
            OrderAction("pickup", "Collected", Icons.Filled.Inventory2, main = true,
                askCode = "Ask the restaurant for the 4-digit pickup code on this order."),
            release,
        )
        OrderStatus.PICKED_UP -> listOf(
            OrderAction("deliver", "Delivered", Icons.Filled.Check, main = true,
                askCode = "Ask the customer for their 4-digit delivery code."),
        ) + when {
            // Because allowedAt was found non-null through drop, drop is smart-cast to non-null,
            // so photoAt is read without a safe call.
            drop?.allowedAt != null -> if (drop.photoAt != null) listOf(
                OrderAction("leave", "Left in a safe place", Icons.Filled.Check, main = true,
                    askNote = "Where did you leave it? The customer reads this."),
            ) else emptyList()
            drop?.requestedAt != null -> emptyList()
            else -> listOf(
                OrderAction("unreachable", "I can't reach the customer", Icons.Filled.Shield,
                    askNote = "OrderApp support is told, and decides whether you may leave the order in a safe place. What have you tried?"),
            )
        }
        else -> listOf(release)
    }
}

@Composable
private fun StatsRow(standing: DriverStanding) {
    // If there are no stats, nothing is drawn, including the other tiles.
    val s = standing.stats ?: return
    // memberSince is parsed as an ISO-8601 instant and shown in the device's time zone. A value
    // that fails to parse becomes null, and the "since" tile is then left out.
    val since = s.memberSince?.let {
        runCatching {
            monthYear.format(Instant.parse(it).atZone(ZoneId.systemDefault()))
        }.getOrNull()
    }
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only exactly 1 uses the singular. Both 0 and 5 read "deliveries completed".
        Tile(s.deliveries.toString(), if (s.deliveries == 1) "delivery completed" else "deliveries completed")
        val sat = standing.satisfactionPercent?.let { "$it%" } ?: "-"
        Tile(sat, "satisfaction (4 or 5 stars)")
        // Open reports take priority. With 3 reports of which 2 are open, the tile shows "2 open".
        // The label's plural still follows the total, so 1 report that is open gives "1 open" with
        // "report about you".
        Tile(
            if (s.openReports > 0) "${s.openReports} open" else s.reports.toString(),
            if (s.reports == 1) "report about you" else "reports about you",
        )
        if (since != null) Tile(since, "with OrderApp since")
    }
}

@Composable
private fun Tile(value: String, label: String) {
    // Each tile is a small-shaped surface in the surfaceVariant colour, with its value and label
    // drawn inside by TileContent.
    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceVariant) {
        TileContent(value, label)
    }
}
