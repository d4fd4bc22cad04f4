/*
 * Renders the delivery panels for an order in Compose. DriverPanel polls the driver card every 15
 * seconds and shows the driver's photo, vehicle, plate, praise, last position with a map, and
 * action buttons. The photo and map arrive as raw bytes, are decoded on Dispatchers.Default, and
 * are kept in file-level maps keyed by order id, so a panel composed again starts from the stored
 * bitmap. TripInfo works out straight-line legs from the order's coordinates and an optional
 * current position, and offers navigation links to the next stop. The Party value decides the
 * wording and which buttons appear.
 */
package website.orderapp.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import website.orderapp.core.DriverCard
import website.orderapp.core.DriverPosition
import website.orderapp.core.GeoPoint
import website.orderapp.core.Order
import website.orderapp.core.OrderApp
import website.orderapp.core.OrderStatus
import website.orderapp.core.Praise

/** Display names for the vehicle type codes. */
private val VEHICLES =
    mapOf("BICYCLE" to "Bicycle", "SCOOTER" to "Scooter", "MOTORBIKE" to "Motorbike", "CAR" to "Car")

/**
 * Decoded driver photos by order id; entries are only added or overwritten in this file and stay
 * for the life of the process.
 */
private val photos = HashMap<String, ImageBitmap>()
/**
 * Map bitmaps by order id, each paired with the rounded position key it was drawn for, so
 * DeliveryMap can tell when the driver has moved far enough to need a new map.
 */
private val maps = HashMap<String, Pair<String, ImageBitmap>>()

/**
 * Turns an ISO-8601 instant into relative text. An unparsable string gives "a moment ago", and a
 * time in the future is clamped to zero, giving "just now". Beyond 90 seconds the minutes are
 * rounded, for example 100 s → 1.67 → "2 minutes ago", and exactly 90 s → 1.5 → "2 minutes ago".
 * Large gaps stay in minutes, so 7200 s reads "120 minutes ago".
 */
internal fun ago(iso: String): String {
    val seconds = runCatching {
        Duration.between(Instant.parse(iso), Instant.now()).seconds
    }.getOrNull() ?: return "a moment ago"
    val s = seconds.coerceAtLeast(0)
    return when {
        s < 45 -> "just now"
        s < 90 -> "a minute ago"
        else -> "${(s / 60.0).roundToInt()} minutes ago"
    }
}

/** Worth showing a driver's card at all: there's someone to show about, and it's not a collection. */
fun showsDriver(order: Order): Boolean =
    order.driverName != null && order.orderType != "COLLECTION" && order.status in
        listOf(OrderStatus.ACCEPTED, OrderStatus.READY, OrderStatus.PICKED_UP)

/**
 * Shows nothing until the first card has loaded. The photo and map requests depend on that card,
 * so they start only after it arrives.
 */
@Composable
fun DriverPanel(order: Order, party: Party) {
    val api = OrderApp.api
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current

    // The order id, status and driver user id are passed to rememberLive as keys, together with a
    // 15-second interval, and the block fetches and decodes the card for this order.
    val live = rememberLive(order.id, order.status, order.driverUserId, everyMs = 15_000L) {
        val text = api.call("GET", "/api/driver/order/${order.id}", null)
        if (text.isNullOrEmpty()) null else api.json.decodeFromString(DriverCard.serializer(), text)
    }
    val card = live.data ?: return
    // Starts from the stored photo, if any, so the image shows without waiting. It fetches only
    // when the card says a photo exists and none is stored for this order. Once stored, a photo is
    // never fetched again for that order, even if the driver changes.
    val photo by produceState(photos[order.id], order.id, card.hasPhoto) {
        if (card.hasPhoto == true && !photos.containsKey(order.id)) {
            val bytes = api.bytes("/api/driver/order/${order.id}/photo")
            withContext(Dispatchers.Default) { decodeDriverPhoto(bytes) }?.let { photos[order.id] = it }
        }
        value = photos[order.id]
    }

    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (photo != null) {
                    Image(
                        photo!!, card.name, contentScale = ContentScale.Crop,
                        modifier = Modifier.size(56.dp).clip(CircleShape),
                    )
                } else {
                    Box(
                        Modifier.size(56.dp).background(MaterialTheme.colorScheme.surface, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Person, null) }
                }
                Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(card.name, fontWeight = FontWeight.SemiBold)
                    // An unknown or null vehicle type code maps to null, and listOfNotNull then
                    // drops it from the text.
                    val kind = VEHICLES[card.vehicleType]
                    // The model text is left out when blank or when it only repeats the type. For
                    // example, "CAR" with "car" gives "Car", while "CAR" with "Golf" gives "Car ·
                    // Golf".
                    val model = card.vehicle?.trim()?.takeIf {
                        it.isNotEmpty() && !it.equals(kind, ignoreCase = true)
                    }
                    val vehicle = listOfNotNull(kind, model).joinToString(" · ")
                    val who = if (party == Party.RESTAURANT) "Collecting this order" else "Your driver"
                    // Gives, for example, "Your driver · Car · Golf", or just "Collecting this
                    // order" when there is no vehicle text.
                    Text(
                        "$who${if (vehicle.isEmpty()) "" else " · $vehicle"}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    card.vehicleRegistration?.let { plate ->
                        // The number plate, drawn as a bordered badge.
                        Surface(
                            shape = MaterialTheme.shapes.extraSmall,
                            color = MaterialTheme.colorScheme.surface,
                            border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.onSurface),
                        ) {
                            Text(
                                plate,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.sp,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
            }
            card.praise?.let { PraiseLine(it) }
            val position = card.position
            if (position != null) {
                // When kmAway is null, the distance text falls back to "On the way". The age of
                // the position comes from its own timestamp, not from when the card was fetched.
                val distance = card.kmAway?.let { "About ${kmText(it)} away" } ?: "On the way"
                Text("$distance · position from ${ago(position.at.orEmpty())}", style = MaterialTheme.typography.bodySmall)
                DeliveryMap(order.id, position, party)
            } else if (order.status == OrderStatus.PICKED_UP) {
                Text(
                    "On the way - no live position from the driver right now.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                card.phone?.let {
                    // The Call button appears only when the card carries a phone number.
                    GhostButton("Call", Icons.Filled.Call, onClick = { dial(context, it) })
                }
                if (position != null) {
                    GhostButton(
                        "See on the map", Icons.Filled.Map,
                        onClick = { openLink(context, mapLink(GeoPoint(position.latitude, position.longitude))) },
                    )
                }
                if (party == Party.CUSTOMER) {
                    // The share call runs in the composition's coroutine scope, so it is cancelled
                    // if the panel leaves the composition before it finishes.
                    GhostButton(
                        "Share this delivery", Icons.Filled.Share,
                        onClick = { scope.launch { shareDeliveryLink(api, order, context, snackbar) } },
                    )
                }
            }
            if (party == Party.CUSTOMER) {
                Text(
                    "Sharing gives a link someone else can follow, without your address.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** The whole delivery on one image: the driver's position and the address. */
@Composable
private fun DeliveryMap(orderId: String, position: DriverPosition, party: Party) {
    val api = OrderApp.api
    // The key is latitude and longitude scaled by 10,000 and rounded, so about four decimal
    // places. For example, 51.50731, -0.12762 gives "515073,-1276". Moves of roughly 11 m of
    // latitude or less keep the same key and the same map.
    val spot = "${(position.latitude * 10_000).let { Math.round(it) }},${(position.longitude * 10_000).let { Math.round(it) }}"
    // Refetches only when the stored map was drawn for a different key. If drawing returns null,
    // the store is left as it was and the older map stays on screen.
    val map by produceState(maps[orderId]?.second, orderId, spot) {
        if (maps[orderId]?.first != spot) {
            val bytes = api.bytes("/api/driver/order/$orderId/map")
            withContext(Dispatchers.Default) { decodeDeliveryMapImage(bytes) }?.let { maps[orderId] = spot to it }
        }
        value = maps[orderId]?.second
    }
    // Without a map bitmap, neither the image nor the legend below it is drawn.
    val image = map ?: return
    val address = if (party == Party.RESTAURANT) "Delivery address" else "Your address"
    Image(
        image, "Map: the driver's position and ${address.lowercase()}",
        contentScale = ContentScale.FillWidth,
        modifier = Modifier.fillMaxWidth().aspectRatio(2f).clip(MaterialTheme.shapes.small)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small),
    )
    // Legend: a filled dot labelled "Driver" and a hollow ring labelled with the address wording
    // for this party.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.size(12.dp).background(MaterialTheme.colorScheme.onSurface, CircleShape))
        Text("Driver", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box(
            Modifier.padding(start = 8.dp).size(12.dp)
                .background(MaterialTheme.colorScheme.surface, CircleShape)
                .border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape),
        )
        Text(address, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The trip as it stands: distance to the pickup, the distance to carry, the route onward. */
@Composable
fun TripInfo(order: Order, from: GeoPoint?, live: Boolean, mine: Boolean) {
    // Collections and finished orders get no trip card at all.
    if (order.orderType == "COLLECTION" || order.status.isFinished) return
    val context = LocalContext.current
    val restaurant = pointOf(order.restaurantLatitude, order.restaurantLongitude)
    val customer = pointOf(order.deliveryLatitude, order.deliveryLongitude)
    val picked = order.status == OrderStatus.PICKED_UP
    // The pickup leg is shown only before pickup, measured from the given position; either end may
    // be null, and the result is nullable.
    val toPickup = if (picked) null else kmBetween(from, restaurant)
    // A distance supplied on the order takes precedence over one computed from the restaurant and
    // customer coordinates.
    val trip = order.distanceKm ?: kmBetween(restaurant, customer)
    // Once collected, the remaining distance is measured from the driver's own position, if it is live.
    val remaining = if (picked && live) kmBetween(from, customer) else null
    val nextStop = if (picked) customer else restaurant
    // The card is skipped when there is neither a distance to show nor a navigation target for the
    // viewer's own job.
    if (toPickup == null && trip == null && !(mine && nextStop != null)) return
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            toPickup?.let {
                // When the position is not live, the text notes that the leg is measured from the
                // address the driver works from.
                Leg("${kmText(it)} · ${minutesText(it)}", "to ${order.restaurantName}" +
                    if (live) "" else ", from the address you work from")
            }
            (remaining ?: trip)?.let {
                Leg("${kmText(it)} · ${minutesText(it)}",
                    if (remaining != null) "left to the customer" else "from the restaurant to the customer")
            }
            if (toPickup != null || trip != null) {
                Text("Straight-line distances; the road is longer.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Navigation links appear only for the viewer's own job, pointing at the restaurant
            // before pickup and at the customer after.
            if (mine && nextStop != null) {
                Text(if (picked) "Navigate to the customer" else "Navigate to the restaurant",
                    style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    GhostButton("Google Maps", Icons.Filled.Navigation,
                        onClick = { openLink(context, googleMapsDirections(nextStop)) })
                    GhostButton("Waze", Icons.Filled.Navigation,
                        onClick = { openLink(context, wazeDirections(nextStop)) })
                }
            }
        }
    }
}

@Composable
private fun Leg(distance: String, what: String) {
    // A bold distance line over a small caption describing that leg.
    Column(verticalArrangement = Arrangement.Top) {
        Text(distance, fontWeight = FontWeight.SemiBold)
        Text(what, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun PraiseLine(praise: Praise) {
    // Each fact is added only when it is present or positive. For example, rating 4.876 with 1
    // rating gives "4.88 ★ from 1 rating", and 12 jobs gives "12 deliveries". The %.2f format uses
    // the device's default locale, so some devices show a decimal comma.
    val facts = buildList {
        praise.rating?.let { add("%.2f ★ from %d rating%s".format(it, praise.ratings, if (praise.ratings == 1) "" else "s")) }
        if (praise.jobs > 0) add("${praise.jobs} deliver${if (praise.jobs == 1) "y" else "ies"}")
        if (praise.years > 0) add("${praise.years} year${if (praise.years == 1) "" else "s"} with OrderApp")
    }
    // Nothing is drawn when there are no facts, awards or compliments. With chips but no facts,
    // only the chip row appears.
    if (facts.isEmpty() && praise.awards.isEmpty() && praise.compliments.isEmpty()) return
    if (facts.isNotEmpty()) {
        Text(facts.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        praise.awards.forEach { AwardChip(it.title, earned = true) }
        // Every award is shown, but only the first three compliments, in the order they come in
        // the list.
        praise.compliments.take(3).forEach { AwardChip("${it.label} × ${it.count}", earned = false) }
    }
}

/** Earned awards are filled with the primary colour; compliments are outlined. */
@Composable
fun AwardChip(text: String, earned: Boolean) {
    Surface(
        shape = MaterialTheme.shapes.extraLarge,
        color = if (earned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
        contentColor = if (earned) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        border = if (earned) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        // Earned chips also use a heavier font, so they stand out beyond colour alone.
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (earned) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
