/*
 * Builds the driver's job board in Compose. One loader fetches the profile and six job lists into
 * a Board. The board shows them as sections: incoming requests, open deliveries, own running
 * orders, parcels and rides, and finished history. Every job action on the board is wrapped by a
 * claim from busyId, which uses one shared checking flag, and then reloads the live data. A
 * separate effect sends the device position every 20 s while the driver counts as working.
 * Location permission is requested once so that this effect has positions to send.
 */
package website.orderapp.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material.icons.outlined.TwoWheeler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import website.orderapp.core.Order
import website.orderapp.core.Page
import website.orderapp.core.Parcel
import website.orderapp.core.ProfileView
import website.orderapp.core.Ride
import website.orderapp.core.quiet
import website.orderapp.core.ui.LiveContent
import website.orderapp.core.ui.localSnackbar
import website.orderapp.core.ui.rememberDevicePosition
import website.orderapp.core.ui.rememberHistory
import website.orderapp.core.ui.rememberLive
import website.orderapp.core.ui.rememberLocationAccess

/** Driver board: open and own jobs, finished history, and position reports while working. */
@Composable
fun DeliveriesTab(modifier: Modifier, openProfile: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbar = localSnackbar.current
    val context = LocalContext.current
    // Read inside the loader, so whether open listings include everything depends on its value at
    // load time.
    val showAll = remember { mutableStateOf(false) }
    val live = rememberLive {
        // The profile is fetched first because its driver part decides whether any job lists are
        // requested at all.
        val me = api.get<ProfileView>("/api/profile").driver
        // With showAll false, q is empty and the open-deliveries URL is "/api/orders/deliveries".
        // With true it becomes "/api/orders/deliveries?all=true". Only the three open-listing
        // requests use q; the "mine" requests are fixed.
        val q = if (showAll.value) "?all=true" else ""
        // A non-driver profile gets a Board with null profile and empty lists, and no job request
        // is made. That null profile also keeps working false, so no positions are sent.
        if (me == null) Board(null, emptyList(), emptyList())
        else coroutineScope {
            // The six requests run concurrently inside coroutineScope, which returns only after
            // all finish. If one throws, the others are cancelled and the exception propagates.
            val availD = async { api.get<List<Order>>("/api/orders/deliveries$q") }
            val mineD = async { api.get<List<Order>>("/api/orders/deliveries?mine=true") }
            val availP = async { api.get<List<Parcel>>("/api/parcels$q") }
            val mineP = async { api.get<List<Parcel>>("/api/parcels?mine=true") }
            val availR = async { api.get<List<Ride>>("/api/rides$q") }
            val mineR = async { api.get<List<Ride>>("/api/rides?mine=true") }
            // A null response from any list turns into an empty list, so every section can iterate
            // without null checks.
            Board(
                me, availD.await() ?: emptyList(), mineD.await() ?: emptyList(),
                availP.await() ?: emptyList(), mineP.await() ?: emptyList(),
                availR.await() ?: emptyList(), mineR.await() ?: emptyList()
            )
        }
    }
    val history = rememberHistory {
        // Finished deliveries are paged 20 at a time, with the offset supplied by rememberHistory.
        api.get<Page<Order>>("/api/orders/deliveries?part=finished&limit=20&offset=$it")
    }
    val location = rememberLocationAccess()
    // Keyed on Unit, so permission is asked once when this tab enters composition, and only if it
    // is not yet granted.
    LaunchedEffect(Unit) { if (!location.granted) location.ask() }
    val here = rememberDevicePosition(true, location.granted)
    // Working needs a driver profile plus either the available flag or at least one unfinished own
    // order, parcel or ride. For example, available false with one unfinished parcel gives true.
    // Missing data or a null profile gives false.
    val working = live.data?.let { b ->
        b.profile?.let { it.available || b.mine.any { o -> !o.status.isFinished } ||
            b.parcelsMine.any { p -> !p.isFinished } || b.ridesMine.any { r -> !r.isFinished } }
    } ?: false
    // The loop reads this updated state instead of here, so a new position does not restart the
    // effect; only a change of working does.
    val latest by rememberUpdatedState(here)
    // Report the latest position every 20 s while working.
    LaunchedEffect(working) {
        // When working turns false, the effect is relaunched and this loop exits at once. While
        // working, a position is sent immediately and then every 20 s; a null position is skipped
        // and the call is wrapped in quiet.
        while (working) {
            latest?.let { quiet { api.reportPosition(it) } }
            delay(20_000L)
        }
    }
    // One busy flag shared by all job actions on the board.
    val checking = remember { mutableStateOf(false) }
    Column(modifier) {
        LiveContent(live) { b ->
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Flipping the switch only changes showAll; the open lists reflect it on the next
                // load.
                Switch(showAll.value, { showAll.value = it })

                // Orders from the driver's own list that are still requested appear here with
                // accept and refuse, each posting to its endpoint through ack.
                val requests = b.mine.filter { it.requested }
                if (requests.isNotEmpty()) {
                    Text("Eingehende Anfragen", style = MaterialTheme.typography.titleSmall)
                    for (o in requests) {
                        // Each card gets its own claim from the shared checking flag, and every
                        // card receives checking.value as busy.
                        val claim = o.busyId(checking)
                        OrderCard(
                            o, Icons.Default.Restaurant, "Neue Anfrage", "accepted", "refused",
                            busy = checking.value,
                            onAction = { claim(ack(scope, snackbar) { "/api/orders/${o.id}/accept" }) },
                            onAlt = { claim(ack(scope, snackbar) { "/api/orders/${o.id}/refuse" }) }
                        )
                    }
                }

                // Jede Lieferung ist eine Karte: verbindlich annehmen oder (zeitlich) vormerken.
                Text("Lieferungen", style = MaterialTheme.typography.titleSmall)
                if (b.available.isEmpty()) Empty("Keine offenen Fahrten im Umkreis")
                for (o in b.available) {
                    val claim = o.busyId(checking)
                    // Directly assigned orders are answered like incoming requests. The title
                    // depends on whether later is set.
                    if (o.directAssignment) {
                        OrderCard(
                            o, Icons.Default.TwoWheeler,
                            if (o.later != null) "Vorgemerkt (wartet auf deine Antwort)"
                            else "Zugewiesen (wartet auf deine Antwort)",
                            "accepted", "refused", primary = "Annehmen", alt = "Ablehnen",
                            busy = checking.value,
                            onAction = { claim(ack(scope, snackbar) { "/api/orders/${o.id}/accept" }) },
                            onAlt = { claim(ack(scope, snackbar) { "/api/orders/${o.id}/refuse" }) }
                        )
                    } else {
                        // An order with later set is only earmarked and offers no second action.
                        // Without later, taking it is binding, and the second action releases it
                        // again.
                        val soon = o.later != null
                        OrderCard(
                            o, Icons.Default.TwoWheeler,
                            if (soon) "Ausgeschrieben (Vormerkung)" else "Angemeldet (bindend)",
                            primary = if (soon) "Vormerken" else "Fahrt übernehmen",
                            busy = checking.value,
                            onAction = {
                                claim(confirm(
                                    scope, snackbar, o, if (soon) "vormerken" else "übernehmen"
                                ) { api.runner(o.id).knowZone(it) }) { live.silentRefresh() }
                            },
                            onAlt = if (soon) null else {
                                // Eine bindende Fahrt lässt sich wieder freigeben.
                                { busy ->
                                    claim(confirm(scope, snackbar, o, "freigeben") {
                                        // Releasing goes through the same confirm flow as taking.
                                        // The busy value given by the card is passed on to claim,
                                        // and a silent refresh follows.
                                        api.runner(o.id).declineAssigned(it)
                                    }, busy) { live.silentRefresh() }
                                }
                            }
                        )
                    }
                }

                // Own unfinished orders advance one step at a time. The action sets status to
                // o.nextFor(), shows the label with that status' displayName, then does a full
                // refresh rather than a silent one.
                if (b.mine.any { !it.status.isFinished }) {
                    Text("Meine laufenden Aufträge", style = MaterialTheme.typography.titleSmall)
                    for (o in b.mine.filter { !it.status.isFinished }) {
                        DeliveryCard(o, scope, snackbar) {
                            scope.launch {
                                api.runner(o.id).status(o.nextFor())
                                snackbar.quiet("${o.label()}: ${o.nextFor().displayName}")
                                live.refresh()
                            }
                        }
                    }
                }

                // Fahrten/Parcels: open listings can be claimed, own ones are delivered here.
                Text("Fahrten/Parcels", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Paid Anzeigen werden nur in der Heimatstadt des Bestellers angeboten.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Computed once so that the empty hint and the two "Meine" sections agree.
                val mineP = b.parcelsMine.any { !it.isFinished }
                val mineR = b.ridesMine.any { !it.isFinished }
                // The hint appears only when there are no open parcels or rides and no unfinished
                // own ones.
                if (b.parcels.isEmpty() && b.rides.isEmpty() && !mineP && !mineR) {
                    Empty("Keine offenen Fahrten/Parcels im Umkreis")
                }
                // Open parcels and rides are shown as orders via asOrder and claimed through
                // confirm with api.insurance. Each claim ends in a silent refresh.
                for (p in b.parcels) {
                    val claim = p.busyId(checking)
                    OrderCard(
                        p.asOrder(), Icons.Default.LocalShipping, "Zustellauftrag",
                        primary = "Annehmen", busy = checking.value,
                        onAction = {
                            claim(confirm(scope, snackbar, p.asOrder(), "annehmen") { api.insurance(it) }) {
                                live.silentRefresh()
                            }
                        }
                    )
                }
                for (r in b.rides) {
                    val claim = r.busyId(checking)
                    RideCard(
                        r, "Fahrtauftrag", primary = "Annehmen", busy = checking.value,
                        onAction = {
                            claim(confirm(scope, snackbar, r.asOrder(), "annehmen") { api.insurance(it) }) {
                                live.silentRefresh()
                            }
                        }
                    )
                }
                // Own unfinished parcels have a manual step button only when the order is not
                // autoConfirm. That button sets parcelStatus to nextFor() and refreshes. The
                // trailing lambda sends the value DeliveryCard passes to parcelConfirm.
                if (mineP) {
                    Text("Meine Parcels", style = MaterialTheme.typography.titleSmall)
                    for (p in b.parcelsMine.filter { !it.isFinished }) {
                        val o = p.asOrder()
                        DeliveryCard(
                            o, scope, snackbar,
                            label = "Zustellauftrag",
                            pin = parcelPin(p, b),
                            finished = p.isFinished,
                            onManual = if (o.autoConfirm) null else
                                {
                                    {
                                        scope.launch {
                                            api.parcelStatus(o.id, o.nextFor()); live.refresh()
                                        }
                                    }
                                },
                            { scope.launch { api.parcelConfirm(o.id, it); live.refresh() } }
                        )
                    }
                }
                // Rides follow the same pattern as parcels, using rideStatus, rideConfirm and
                // ridePin instead.
                if (mineR) {
                    Text("Meine Fahrten(Gästetransport)", style = MaterialTheme.typography.titleSmall)
                    for (r in b.ridesMine.filter { !it.isFinished }) {
                        val o = r.asOrder()
                        DeliveryCard(
                            o, scope, snackbar,
                            label = "Fahrtauftrag",
                            pin = ridePin(r, b),
                            finished = r.isFinished,
                            onManual = if (o.autoConfirm) null else
                                {
                                    {
                                        scope.launch {
                                            api.rideStatus(o.id, o.nextFor()); live.refresh()
                                        }
                                    }
                                },
                            { scope.launch { api.rideConfirm(o.id, it); live.refresh() } }
                        )
                    }
                }

                Text("Bereits ausgeliefert", style = MaterialTheme.typography.titleSmall)
                // Rows, loading state, the more-available flag and onMore all come from the same
                // history pull, so loading more pages is driven by rememberHistory.
                OrdersSection(
                    history.pull.rows, Icons.Filled.TwoWheeler, Icons.Outlined.TwoWheeler,
                    "Noch keine erledigten Aufträge",
                    history.pull.loading, history.pull.more,
                    onMore = history.pull.onMore
                )
            }
        }
    }
}
