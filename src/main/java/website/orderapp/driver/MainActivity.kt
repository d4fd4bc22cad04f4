/*
 * Configures the shared activity base for the driver app with its account type, branding and
 * DriverHome as the home screen. It also adds shopBody to the API encoders at start.
 */
package website.orderapp.driver

import androidx.compose.runtime.Composable
import website.orderapp.core.AccountType
import website.orderapp.core.OrderApp
import website.orderapp.core.ui.OrderAppActivity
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
import website.orderapp.core.ui.LocalSnackbar
import website.orderapp.core.ui.rememberDevicePosition
import website.orderapp.core.ui.rememberHistory
import website.orderapp.core.ui.rememberLive
import website.orderapp.core.ui.rememberLocationAccess
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import androidx.compose.runtime.setValue
import website.orderapp.core.GeoPoint
import website.orderapp.core.DutyRequest
import website.orderapp.core.PickupRequest
import website.orderapp.core.attempt
import website.orderapp.core.ui.EmptyState
import website.orderapp.core.ui.History
import website.orderapp.core.ui.Live
import website.orderapp.core.ui.PrimaryButton
import website.orderapp.core.ui.pointOf
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import website.orderapp.core.DriverHold
import website.orderapp.core.DriverProfile
import website.orderapp.core.ui.SectionTitle
import website.orderapp.core.ui.historyItems
import website.orderapp.core.ui.openLink
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Surface
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import website.orderapp.core.DriverStanding
import website.orderapp.core.OrderStatus
import website.orderapp.core.PickupDistance
import website.orderapp.core.RequiredAction
import website.orderapp.core.SelfieState
import website.orderapp.core.ui.OrderAction
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedCard
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import website.orderapp.core.ui.GhostButton
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.FilterChip
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Checkbox
import website.orderapp.core.ApiException
import website.orderapp.core.DriverRequest

class MainActivity : OrderAppActivity() {
    override val accountType: AccountType = AccountType.DRIVER
    override val appName = "OrderApp Driver"
    override val tagline = "Foods and Courier deliveries in your area"
    override val logo: Int = R.drawable.logo

    // Registers the shop body encoder once, when the app is ready.
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // The emptiness check keeps a recreated activity from adding shopBody a second time; if
        // OrderApp is not ready, nothing is registered.
        if (OrderApp.ready && OrderApp.api.encoders.isEmpty()) OrderApp.api.encoders.add(::shopBody)
    }

    @Composable override fun Home() = DriverHome()
}

/*
 * Builds the driver's job board in Compose. One loader fetches the profile and six job lists into
 * a Board. The board shows them as sections: incoming requests, open deliveries, own running
 * orders, parcels and rides, and finished history. A
 * separate effect sends the device position every 20 s while the driver counts as working.
 * Location permission is requested once so that this effect has positions to send.
 */
/** Driver board: open and own jobs, finished history, and position reports while working. */
@Composable
fun DeliveriesTab(modifier: Modifier, openProfile: () -> Unit) {
    // Read inside the loader, so whether open listings include everything depends on its value at
    // load time.
    val showAll = remember { mutableStateOf(false) }
    val live = rememberLive {
        // The profile is fetched first because its driver part decides whether any job lists are
        // requested at all.
        val me = api.get<ProfileView>("/api/profile").driver
        // With showAll false, q is empty and the waiting lists keep to the pickup reach; with true
        // it is "?all=true". Only the three waiting-list requests use q; the "mine" requests are
        // fixed.
        val q = if (showAll.value) "?all=true" else ""
        // A non-driver profile gets a Board with null profile and empty lists, and no job request
        // is made. That null profile also keeps working false, so no positions are sent.
        if (me == null) Board(null, emptyList(), emptyList())
        else loadBoard(me, q)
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
            latest?.let { quiet { api.put<Unit>("/api/driver/position", it) } }
            delay(REPORT_EVERY_MS)
        }
    }
    Column(modifier) {
        DeliveriesTab(live, history, rememberUpdatedState(here), showAll, openProfile)
    }
}

/*
 * Renders the driver's deliveries tab from a live Board: without a profile it only offers to set
 * an address; otherwise it keeps the unfinished deliveries, parcels and rides, decides whether
 * going on duty is allowed, and lists required actions, a duty button and an active count. Going
 * on duty passes through a safety checklist dialog when the board carries one, then calls the
 * online API in a coroutine, shows any error in the snackbar and reloads the board. Active
 * deliveries are handed to history tracking whenever that list changes.
 */
@Composable
private fun DeliveriesTab(
    live: Live<Board>,
    history: History<Order>,
    location: State<GeoPoint?>,
    showAll: MutableState<Boolean>,
    openProfile: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    val context = LocalContext.current
    val latest by location
    val checking = remember { mutableStateOf(false) }
    // Read into a local so the fallback below works on one plain nullable value rather than the
    // delegated state.
    val here = latest
    LiveContent(live) { b ->
        val profile = b.profile
        // With no live fix the profile's coordinates stand in, so the count line still names a
        // place; with neither, the driver has no address yet.
        val from = here ?: profile?.let { pointOf(it.latitude, it.longitude) }
        if (profile == null || from == null) {
            EmptyState("Add the address you work from before taking deliveries.") {
                PrimaryButton("Set my address", Icons.Filled.Person, onClick = openProfile)
            }
            return@LiveContent
        }
        val active = b.mine.filter { !it.status.isFinished }
        // Keyed on the filtered list, so tracking restarts only when the set of unfinished
        // deliveries compares unequal to the previous one.
        LaunchedEffect(active) { history.noticeActive(active.map { it.id }) }
        val parcelsActive = b.parcelsMine.filter { !it.isFinished }
        val hold = b.standing?.hold
        // SELFIE and RIDES actions are neither listed nor counted toward blocking.
        val stops = (b.standing?.actions ?: emptyList()).filter { it.code != "SELFIE" && it.code != "RIDES" }
        val ridesActive = b.ridesMine.filter { !it.isFinished }
        // An unfinished safety checklist or any required action other than a hold blocks going on duty
        val blocked = b.checklist?.ready == false || stops.any { it.code != "HOLD" }
        val home = pointOf(profile.latitude, profile.longitude)

        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            item {
                // For example, 2 deliveries, 1 parcel and 0 rides give "3 active near …".
                Text("${active.size + parcelsActive.size + ridesActive.size} active near $from")
            }
            deliveriesList(
                stops, b, hold, blocked, ridesActive, active, parcelsActive, history, openProfile, context, live,
                profile, scope, snackbar, checking, showAll, from, home,
            )
        }
        if (checking.value) {
            SafetyChecklist(
                b.checklist?.vehicleType.orEmpty(),
                onDismiss = { checking.value = false },
                onConfirmed = { goOnDutyAfterChecklist(scope, checking, live, snackbar) }
            )
        }
    }
}

/** Turns duty on or off; a refusal is shown in the snackbar. */
private fun CoroutineScope.setDuty(live: Live<Board>, snackbar: SnackbarHostState, on: Boolean) {
    launch {
        // A non-null result is the error text for the snackbar; the board reloads whether
        // or not the call failed.
        val error = attempt { putDuty(on) }
        if (error != null) snackbar.showSnackbar(error)
        live.reload()
    }
}

/**
 * The API result is returned as Any and the caller ignores it.
 */
private suspend fun putDuty(on: Boolean): Any =
    api.put<Unit>("/api/profile/duty", DutyRequest(on))

/*
 * Builds the driver's deliveries tab as lazy list entries, from a Board snapshot plus the driver's
 * active rides, orders and parcels. Gating runs in a fixed order: outstanding stops, then the
 * onboarding block, then a review hold, and only then the duty toggle. The blocked and hold flags
 * also hide the selfie, range and hot-zones entries. Active work is listed before waiting work,
 * and the empty-state text depends on hold, duty and range filtering.
 */
// Lazy list body of the deliveries tab: duty status, offers, waiting work and empty-state messages.
private fun LazyListScope.deliveriesList(
    stops: List<RequiredAction>, b: Board, hold: DriverHold?, blocked: Boolean,
    ridesActive: List<Ride>, active: List<Order>, parcelsActive: List<Parcel>,
    history: History<Order>, openProfile: () -> Unit, context: Context, live: Live<Board>,
    p: DriverProfile, scope: CoroutineScope, snackbar: SnackbarHostState,
    checking: MutableState<Boolean>,
    showAll: MutableState<Boolean>, pickup: GeoPoint, home: GeoPoint?,
) {
    if (stops.isNotEmpty()) item { deliveriesStopsItem(stops, openProfile, context) }
    item { ExpiryNotice(b.checklist) }
    b.standing?.let { item { StatsRow(it) } }
    val selfie = b.selfie
    // Selfie before any work offered.
    if (selfie != null && selfie.required && hold == null && !blocked) {
        item { deliveriesSelfieItem(selfie, live) }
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
                openLink(context, api.baseUrl + "/#/onboarding")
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
    b.reach?.takeIf { !blocked && hold == null }?.let { reach ->
        item { deliveriesReachItem(reach, showAll, scope, snackbar, live) }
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
    if (!blocked && hold == null) item(key = "hot") { HotCard() }

    b.praise?.let { item(key = "praise") { PraiseCard(it) } }

    // Completed history always comes last, keyed by id, after every active, waiting and
    // promotional entry.
    historyItems(history, "Completed", { it.id }) { DeliveryHistoryRow(it) }
}

/** One finished delivery: the restaurant and order number, then how it ended and the pay. */
@Composable
private fun DeliveryHistoryRow(order: Order) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text("${order.restaurantName} ${order.number}", fontWeight = FontWeight.SemiBold)
        val pay = order.driverPayCents?.let { " · ${money(it, order.currencyCode)}" } ?: ""
        Text(order.status.name.lowercase().replace('_', ' ') + pay,
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/*
 * Builds parts of the driver's deliveries screen in Compose and decides which actions a courier is
 * offered on a parcel or an order. The list items pass taps on required actions, selfie and reach
 * cards on to profile navigation, web links, or jobs launched in a caller-supplied CoroutineScope,
 * and several of them share one Live<Board> that those jobs and reloads act on. UI flags live in
 * MutableState objects owned by the caller. The two action builders apply the same safe-drop rules
 * to their own data types, and the stats row draws standing figures as tiles.
 */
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
    // Offer the preset radii below the platform limit plus the current pickup radius,
    // de-duplicated and sorted so the picker reads as small → large.
    val options = listOf(1.0, 2.0, 3.0, 5.0, 8.0, 10.0, 15.0).filter { it < reach.platformKm }
        .plus(listOfNotNull(reach.pickupKm))
        .distinct().sorted()
    // The show-all toggle writes the new value into showAll before reloading the board, so the
    // load and the next recomposition already see the new value. A chosen distance is passed with
    // showAll to savePickupDistance.
    OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        ReachCardContent(
            reach,
            showAll = showAll.value,
            onChoose = { km -> scope.launch { savePickupDistance(km, showAll, live, snackbar) } },
            onShowAll = { checked -> showAll.value = checked; live.reload() },
            choices = options,
        )
    }
}

/** Saves the chosen pickup radius (null: the whole area); showing everything ends with it. */
private suspend fun savePickupDistance(
    km: Double?,
    showAll: MutableState<Boolean>,
    live: Live<Board>,
    snackbar: SnackbarHostState,
) {
    val error = attempt { api.put<Unit>("/api/profile/pickup-distance", PickupRequest(km)) }
    if (error != null) snackbar.showSnackbar(error)
    showAll.value = false
    live.reload()
}

private fun goOnDutyAfterChecklist(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    live: Live<Board>,
    snackbar: SnackbarHostState,
) {
    // The checking flag is cleared synchronously before any duty work is launched.
    checking.value = false
    scope.setDuty(live, snackbar, true)
}

/** The actions a courier can take on a parcel, by its status. */
fun parcelActions(p: Parcel): List<OrderAction> = when (p.status) {
    "PLACED" -> listOf(
        OrderAction("pickup", "Collected", Icons.Filled.Inventory2, primary = true,
            codePrompt = "Ask the sender for the 4-digit pickup code on this parcel."),
        OrderAction("release", "Hand back", Icons.AutoMirrored.Filled.Undo,
            confirm = "Another driver in the area can then take it."),
    )
    "PICKED_UP" -> listOf(
        OrderAction("deliver", "Delivered", Icons.Filled.Check, primary = true,
            codePrompt = "Ask the receiver for their 4-digit delivery code."),
    ) + when {
        // Branch order matters. allowedAt is tested before requestedAt, so a drop with both set
        // takes this branch. If it is allowed but photoAt is null, no extra action is added. For
        // example, a PICKED_UP parcel with allowedAt set and no photo offers only "deliver".
        p.safeDrop?.allowedAt != null -> if (p.safeDrop?.photoAt != null) listOf(
            OrderAction("leave", "Left in a safe place", Icons.Filled.Check, primary = true,
                notePrompt = "Where did you leave it? The sender reads this."),
        ) else emptyList()
        // Once a safe drop has been requested but not yet allowed, "unreachable" is hidden so it
        // cannot be asked for again. Only "deliver" remains.
        p.safeDrop?.requestedAt != null -> emptyList()
        else -> listOf(
            OrderAction("unreachable", "I can't reach the receiver", Icons.Filled.Shield,
                notePrompt = "OrderApp support is told, and decides whether you may leave the parcel in a safe place. What have you tried?"),
        )
    }
    "RETURNING" -> listOf(
        OrderAction("returned", "Back with the sender", Icons.AutoMirrored.Filled.Undo, primary = true,
            codePrompt = "Ask the sender for their 4-digit pickup code - the same one they gave you at pickup."),
    )
    else -> emptyList()
}

/** The actions a driver can take on one of their orders, by its status. */
fun orderActions(order: Order): List<OrderAction> {
    // This one release action is reused for READY and for every status other than PICKED_UP. So,
    // unlike parcelActions, an order in any other status still gets "Hand back" rather than an
    // empty list.
    val release = OrderAction("release", "Hand back", Icons.AutoMirrored.Filled.Undo,
        confirm = "Another driver in the area can then take it.")
    val drop = order.safeDrop
    return when (order.status) {
        OrderStatus.READY -> listOf(
            OrderAction("pickup", "Collected", Icons.Filled.Inventory2, primary = true,
                codePrompt = "Ask the restaurant for the 4-digit pickup code on this order."),
            release,
        )
        OrderStatus.PICKED_UP -> listOf(
            OrderAction("deliver", "Delivered", Icons.Filled.Check, primary = true,
                codePrompt = "Ask the customer for their 4-digit delivery code."),
        ) + when {
            // Because allowedAt was found non-null through drop, drop is smart-cast to non-null,
            // so photoAt is read without a safe call.
            drop?.allowedAt != null -> if (drop.photoAt != null) listOf(
                OrderAction("leave", "Left in a safe place", Icons.Filled.Check, primary = true,
                    notePrompt = "Where did you leave it? The customer reads this."),
            ) else emptyList()
            drop?.requestedAt != null -> emptyList()
            else -> listOf(
                OrderAction("unreachable", "I can't reach the customer", Icons.Filled.Shield,
                    notePrompt = "OrderApp support is told, and decides whether you may leave the order in a safe place. What have you tried?"),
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
        tileContent(value, label)
    }
}

/*
 * Private Compose building blocks for card-style sections: a two-line value/label tile, a status
 * card with a dot, a title, muted text and an optional trailing slot, and a heavier-bordered card
 * for required actions. The actions card only draws the frame, then passes the theme colors, the
 * action list and the callback to requiredActionsCardContent for its inner layout.
 */
@Composable
private fun tileContent(value: String, label: String) {
    // Value is stacked above its label and start-aligned, so the bold value reads as the headline.
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun StateCard(title: String, text: String, action: (@Composable () -> Unit)? = null) {
    OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // A 12 dp circle with empty content serves as a fixed outline-colored marker
                // before the title.
                Surface(Modifier.size(12.dp), shape = CircleShape, color = MaterialTheme.colorScheme.outline) {}
                Text(title, Modifier.padding(start = 12.dp), fontWeight = FontWeight.Bold)
            }
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // When action is null nothing is drawn, so the card ends after the description text.
            action?.invoke()
        }
    }
}

@Composable
private fun RequiredActionsCard(actions: List<RequiredAction>, onAct: (RequiredAction) -> Unit) {
    // The scheme is read once so the border and the inner content use the same colors.
    val colors = MaterialTheme.colorScheme
    OutlinedCard(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        border = BorderStroke(2.dp, colors.onSurface)
    ) {
        requiredActionsCardContent(colors, actions, onAct)
    }
}

/*
 * Compose cards for a driver who cannot go on duty yet. One card lists each required action with
 * its title, its detail and an optional button, and passes a tapped action back through a
 * callback. The other states how many steps remain and offers one button that calls its callback.
 * Neither keeps state: all content comes from parameters, and the caller decides what a tap does.
 */
/**
 * Actions are shown in list order. The header count comes from actions.size, so an empty list
 * still shows "Required actions (0)" and the hint, with no rows below them.
 */
@Composable
private fun requiredActionsCardContent(
    scheme: ColorScheme,
    actions: List<RequiredAction>,
    onAct: (RequiredAction) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Shield, contentDescription = null)
            Text(
                "Required actions (${actions.size})",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 10.dp)
            )
        }
        Text(
            "Go on duty once they are resolved.",
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurfaceVariant
        )
        // A divider is drawn before every action, including the first, which separates the
        // header from the first row.
        actions.forEach { action ->
            HorizontalDivider()
            // An action whose code matches no branch of the when below still shows its title
            // and detail but gets no button, because the when has no else branch.
            Text(action.title, fontWeight = FontWeight.Bold)
            Text(
                action.detail,
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant
            )
            // Each known action code gets a button that hands the action back to the caller.
            when (action.code) {
                "ADDRESS" ->
                    PrimaryButton("Set my address", Icons.Filled.Person) { onAct(action) }
                "DOCUMENTS" ->
                    PrimaryButton("My documents", Icons.Filled.Description) { onAct(action) }
                "PHONE" ->
                    PrimaryButton("Add my phone number", Icons.Filled.Person) { onAct(action) }
                "VEHICLE" ->
                    PrimaryButton("Choose my vehicle", Icons.Filled.TwoWheeler) { onAct(action) }
                "ONBOARDING_CLOSED" ->
                    GhostButton("My documents", Icons.Filled.Description) { onAct(action) }
                "HOLD" ->
                    GhostButton("Contact support", Icons.Filled.Info) { onAct(action) }
            }
        }
    }
}

/**
 * The suffix is singular only when remaining is exactly 1: 1 gives "1 step remaining", while 3
 * gives "3 steps" and 0 gives "0 steps".
 */
@Composable
private fun BlockedCard(remaining: Int, onOpen: () -> Unit) {
    StateCard(
        title = "Unable to go online",
        text = "$remaining step${if (remaining == 1) "" else "s"} remaining before you can take deliveries. " +
            "Documents are uploaded on the OrderApp website."
    ) {
        // The button calls onOpen and passes no data to it.
        PrimaryButton("See my steps", Icons.Filled.Description) { onOpen() }
    }
}

/*
 * Builds the driver-side cards for duty status, pickup reach and unfinished documents, all
 * stateless Compose functions that read the data handed in and report taps only through lambdas.
 * DutyCard reads DriverProfile.available and shows a matching label, text and toggle button.
 * ReachCard reads PickupDistance to build its radius chips, headline and counts, and formats every
 * distance with km. Chosen radius, duty toggle and the show-all switch all flow back to the
 * caller, which must supply updated values for the cards to change on recomposition.
 */
/**
 * Only forwards onOpen to the primary button; the caller decides when this button is shown and
 * what opening does.
 */
@Composable
private fun BlockedCardButton(onOpen: () -> Unit) {
    PrimaryButton("Finish my documents", Icons.Filled.Description, onClick = onOpen)
}

/**
 * Both the on-duty and off-duty buttons call the same onToggle, so the caller must flip
 * availability and pass a new profile back in.
 */
@Composable
private fun DutyCard(profile: DriverProfile, onToggle: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // An empty 12dp circle used as a status dot, filled with onSurface when available and
            // with outline otherwise.
            Surface(
                modifier = Modifier.size(12.dp),
                shape = CircleShape,
                color = if (profile.available) colors.onSurface else colors.outline,
            ) {}
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // When the profile's first address line is blank or only whitespace, ifBlank swaps
                // in "your base", so the sentence never ends on an empty place name.
                Text(if (profile.available) "On duty" else "Off duty", fontWeight = FontWeight.Bold)
                Text(
                    if (profile.available) "You are offered deliveries and parcels near ${profile.addressLine1.ifBlank { "your base" }}." else "You are not offered new deliveries.",
                    color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
            }
            // Going off duty is shown as the lighter ghost button and going on duty as the primary
            // one, keeping the stronger button for starting work.
            if (profile.available) GhostButton("Go off", Icons.Filled.PowerSettingsNew, onClick = onToggle)
            else PrimaryButton("Go on duty", Icons.Filled.PowerSettingsNew, onClick = onToggle)
        }
    }
}

/** Renders a whole-kilometer value without a decimal ("5 km" not "5.0 km"). */
private fun km(v: Double): String =
    if (v % 1.0 == 0.0) "${v.toLong()} km" else "$v km"

// --- Driver reach (distance to pickups) -------------------------------------

/*
 * Renders a driver's pickup-distance setting and reports each choice upward through callbacks
 * without keeping state of its own. The caller owns reach and showAll and must pass the new values
 * back before the selection changes.
 */
// Content of the reach card: distance choices, a whole-area choice and a show-all toggle.
@Composable
private fun ColumnScope.ReachCardContent(
    reach: PickupDistance,
    onShowAll: (Boolean) -> Unit,
    showAll: Boolean,
    choices: List<Double>,
    onChoose: (Double?) -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Offer me jobs within", fontWeight = FontWeight.Bold)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip is selected by exact Double equality with reach.pickupKm. A stored value
            // such as 7.5 that is not in choices leaves every distance chip unselected, and
            // duplicate entries would both show as selected.
            for (distance in choices) {
                FilterChip(
                    selected = reach.pickupKm == distance,
                    onClick = { onChoose(distance) },
                    label = { Text(km(distance)) },
                )
            }
            // A null pickupKm means no personal limit. This chip sends null and is the only chip
            // selected in that case.
            FilterChip(
                selected = reach.pickupKm == null,
                onClick = { onChoose(null) },
                label = { Text("Whole area (${km(reach.platformKm)})") },
            )
        }
        // The toggle only matters when a limit is set, so it is hidden while the whole-area chip
        // is chosen.
        if (reach.pickupKm != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onShowAll(!showAll) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null, so the box takes no input itself. The clickable Row
                // handles the tap and flips showAll once for the whole line.
                Checkbox(checked = showAll, onCheckedChange = null)
                Text(
                    "Show everything within ${km(reach.platformKm)} for now",
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
        Text(
            "Your distance decides only what you are shown. " +
                "Passing on a job never counts against you.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
