/*
 * Builds the driver's deliveries tab as lazy list entries, from a Board snapshot plus the driver's
 * active rides, orders and parcels. Gating runs in a fixed order: outstanding stops, then the
 * onboarding block, then a review hold, and only then the duty toggle. The blocked and hold flags
 * also hide the selfie, range and hot-zones entries. Active work is listed before waiting work,
 * and the empty-state text depends on hold, duty and range filtering.
 */
package website.orderapp.driver

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import website.orderapp.core.DriverHold
import website.orderapp.core.DriverProfile
import website.orderapp.core.GeoPoint
import website.orderapp.core.Order
import website.orderapp.core.Parcel
import website.orderapp.core.Ride
import website.orderapp.core.ui.EmptyState
import website.orderapp.core.ui.History
import website.orderapp.core.ui.Live
import website.orderapp.core.ui.SectionTitle
import website.orderapp.core.ui.historyItems
import website.orderapp.core.ui.openLink

// Lazy list body of the deliveries tab: duty status, offers, waiting work and empty-state messages.
private fun LazyListScope.deliveriesList(
    stops: List<Stop>, b: Board, hold: DriverHold?, blocked: Boolean,
    ridesActive: List<Ride>, active: List<Order>, parcelsActive: List<Parcel>,
    history: History, openProfile: () -> Unit, context: Context, live: Live,
    p: DriverProfile, scope: CoroutineScope, snackbar: SnackbarHostState,
    checking: MutableState<Boolean>,
    showAll: MutableState<Boolean>, pickup: GeoPoint, home: GeoPoint?,
) {
    if (stops.isNotEmpty()) item { StopsPanel(stops, onOpenProfile = openProfile, onOpenLink = { openLink(context, it) }) }
    item { ExpiryNotice(b.checklist) }
    b.standing?.let { item { StatsRow(it) } }
    val selfie = b.selfie
    // Selfie before any work offered.
    if (selfie != null && selfie.required && hold == null && !blocked) {
        item { SelfieCard(selfie, live) }
    }

    // Exactly one status card shows, with stops taking precedence over blocked and blocked over
    // hold; with three stops and blocked true, the text reads "the 3 actions above" and no
    // BlockedCard appears.
    item {
        if (stops.isNotEmpty()) {
            StateCard(
                title = "Unable to go on duty",
                text = if (stops.size == 1) "Go on duty once the action above is resolved."
                       else "Go on duty once the ${stops.size} actions above are resolved.",
            )
        } else if (blocked) {
            // The !! relies on blocked only being true when b.checklist is non-null; a null
            // checklist here throws.
            BlockedCard(b.checklist!!.remaining) {
                openLink(context, getApi().baseUrl + "/#/onboarding")
            }
        } else if (hold != null) {
            StateCard(
                "Paused for review",
                "You are not offered new deliveries until OrderApp has finished its review.",
            )
        } else {
            DutyCard(p) {
                // Going off duty calls setDuty(false) directly, but going on duty only sets
                // checking to true, so this card never calls setDuty(true) itself.
                if (p.available) scope.setDuty(live, snackbar, false) else checking.value = true
            }
        }
    }
    // The range card's callback forwards its Boolean straight to setDuty.
    b.reach?.takeIf { !blocked && hold == null }?.let { reach ->
        item { RangeCard(reach, showAll) { scope.setDuty(live, snackbar, it) } }
    }

    // Active assignments, rides first.
    if (ridesActive.isNotEmpty()) {
        item { SectionTitle("Rides: my rider", ridesActive.size) }
        // Each section prefixes its keys (rm, m, pm, w, pw, rw), so the same id in two lists still
        // gives distinct keys; Compose rejects duplicate lazy keys at runtime.
        items(ridesActive, key = { "rm-${it.id}" }) { RideCard(it, live, pickup) }
    }
    if (active.isNotEmpty()) {
        item { SectionTitle("Foods: my deliveries", active.size) }
        items(active, key = { "m-${it.id}" }) { OrderCard(it, live, pickup, home) }
    }
    if (parcelsActive.isNotEmpty()) {
        item { SectionTitle("Courier: my parcels", parcelsActive.size) }
        items(parcelsActive, key = { "pm-${it.id}" }) { ParcelCard(it, live, pickup) }
    }

    if (b.waiting.isNotEmpty()) item { SectionTitle("Foods: waiting for a driver", b.waiting.size) }
    // items over an empty list adds nothing, so only the section title needs the isNotEmpty guard.
    items(b.waiting, key = { "w-${it.id}" }) { OrderCard(it, live, pickup, home) }

    if (b.parcelsWaiting.isNotEmpty()) item { SectionTitle("Courier: waiting for a driver", b.parcelsWaiting.size) }
    items(b.parcelsWaiting, key = { "pw-${it.id}" }) { ParcelCard(it, live, pickup) }

    if (b.ridesWaiting.isNotEmpty()) item { SectionTitle("Rides: waiting for a driver", b.ridesWaiting.size) }
    items(b.ridesWaiting, key = { "rw-${it.id}" }) { RideCard(it, live, pickup) }

    // The empty state appears only when all six active and waiting lists are empty.
    if (active.isEmpty() && b.waiting.isEmpty() && parcelsActive.isEmpty() &&
        b.parcelsWaiting.isEmpty() && ridesActive.isEmpty() && b.ridesWaiting.isEmpty()
    ) {
        item {
            // Filtering counts as narrowed only when a pickup limit exists and showAll is off; for
            // example, pickupKm 5.0 with showAll false gives the "within" message using km(5.0).
            val narrowed = b.reach?.pickupKm != null && !showAll.value
            EmptyState(
                when {
                    hold != null -> "Your deliveries are paused."
                    !p.available -> "You are off duty."
                    narrowed -> "No deliveries waiting within ${km(b.reach!!.pickupKm ?: 0.0)} right now."
                    else -> "No deliveries waiting right now."
                },
                when {
                    hold != null -> "OrderApp support will be in touch."
                    // The hint also checks hold first; an available driver gets either the widen
                    // hint or the general one, and anyone else is told to go on duty.
                    p.available && narrowed -> "Widen your distance above, or show everything within ${km(b.reach!!.platformKm)}."
                    p.available -> "New ones appear here as soon as a restaurant accepts an order."
                    else -> "Go on duty to be offered deliveries."
                },
            )
        }
    }
    if (!blocked && hold == null) item(key = "hot") { HotZonesSection() }

    b.praise?.let { item(key = "praise") { PraiseCard(it) } }

    // Completed history always comes last, keyed by id, after every active, waiting and
    // promotional entry.
    historyItems(history, "Completed", { it.id }) { DeliveryHistoryRow(it) }
}
