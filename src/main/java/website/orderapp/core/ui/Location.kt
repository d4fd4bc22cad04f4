/*
 * Links Compose screens to device location and to outbound intents. A pair of composables tracks
 * the location permission and, once it is granted, a live device position held in Compose state.
 * Pure helpers turn positions into distance, travel-time text and map deep links. Links into the
 * signed-in site are first swapped for a handoff URL on a process-wide scope, falling back to the
 * plain link. The dial and share helpers wrap startActivity and report only whether it succeeded.
 */
package website.orderapp.core.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import website.orderapp.core.GeoPoint
import website.orderapp.core.Handoff
import website.orderapp.core.OrderApp
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Hash-path prefixes of the site's public pages, which are opened without a handoff. */
private val PUBLIC_PAGES = listOf(
    "#/track/", "#/terms", "#/privacy", "#/refunds", "#/contact", "#/guidelines",
    "#/login", "#/register", "#/handoff",
)

/** Scope for handoff requests, independent of any screen. */
private val handoffScope = MainScope()

/** Whether either the fine or the coarse location permission is granted. */
private fun hasLocation(context: Context) =
    arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/**
 * Whether location may be used, together with a way to ask for the permission.
 */
@Composable
fun rememberLocationAccess(): LocationAccess {
    val context = LocalContext.current
    // Seeded from the current permission check so a screen shows the right state before any
    // request is made; the value lives only as long as this composition.
    var granted by remember { mutableStateOf(hasLocation(context)) }
    // The result counts as granted if any one permission was allowed, for example coarse only. The
    // context is rechecked so that a permission granted earlier still counts.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result -> granted = result.values.any { it } || hasLocation(context) }
    // The request lambda is remembered against the launcher, so its identity stays stable across
    // recompositions as long as the launcher does.
    return LocationAccess(
        granted,
        remember(launcher) {
            { launcher.launch(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)) }
        },
    )
}

/** The device's latest position while [active] and [granted], otherwise null. */
@Suppress("MissingPermission")
@Composable
fun rememberDevicePosition(active: Boolean, granted: Boolean): GeoPoint? {
    val context = LocalContext.current
    var position by remember { mutableStateOf<GeoPoint?>(null) }
    // Keyed on both flags. Turning either one off disposes the running effect, which removes the
    // listener, and a fresh effect runs for the new pair.
    DisposableEffect(active, granted) {
        if (!(active && granted)) {
            // No tracking, so no position.
            position = null
            onDispose {}
        } else {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // One listener serves every provider, so position holds whichever provider reported
            // last. The other callbacks are empty because only fixes matter here.
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    position = GeoPoint(location.latitude, location.longitude)
                }

                @Deprecated("Deprecated in the platform")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

                override fun onProviderEnabled(provider: String) {}

                override fun onProviderDisabled(provider: String) {}
            }
            // Only providers the device reports are queried, so an absent provider is never asked.
            // A revoked permission or a rejected argument still lands in the catches below, which
            // clear the position.
            try {
                // The newest recent cached fix first, then live updates.
                val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    .filter(manager.allProviders::contains)
                // Cached fixes older than 120,000 ms are dropped, and the newest of the rest wins.
                // For example, a network fix 5 s old beats a GPS fix 40 s old.
                val warm = providers
                    .mapNotNull { manager.getLastKnownLocation(it) }
                    .filter { System.currentTimeMillis() - it.time < 120_000 }
                    .maxByOrNull { it.time }
                if (warm != null) position = GeoPoint(warm.latitude, warm.longitude)
                // Updates come at most every 10,000 ms with no minimum distance. They are
                // delivered on the main looper, so the Compose state is written on the main
                // thread.
                providers.forEach { provider ->
                    manager.requestLocationUpdates(
                        provider, 10_000L, 0f, listener, Looper.getMainLooper(),
                    )
                }
            } catch (_: SecurityException) {
                position = null
            } catch (_: IllegalArgumentException) {
                position = null
            }
            // removeUpdates is wrapped so that an error while leaving composition is swallowed.
            onDispose {
                runCatching { manager.removeUpdates(listener) }
            }
        }
    }
    return position
}

/** Great-circle distance in km, or null when either point is missing. */
fun kmBetween(a: GeoPoint?, b: GeoPoint?): Double? {
    // Haversine formula: h is the squared half-chord between the two points, with degrees turned
    // into radians by rad.
    if (a == null || b == null) return null
    fun rad(d: Double) = PI * d / 180
    val dLat = rad(b.latitude - a.latitude)
    val dLng = rad(b.longitude - a.longitude)
    val h = sin(dLat / 2).pow(2) +
        cos(rad(a.latitude)) * cos(rad(b.latitude)) * sin(dLng / 2).pow(2)
    // 6371.0088 is the mean Earth radius in km. Two points one degree of latitude apart on a
    // meridian come out at about 111.2 km.
    return 2 * 6371.0088 * asin(sqrt(h))
}

/** "350 m" (in steps of 50, at least 50) / "4.2 km". */
fun kmText(km: Double): String =
    if (km < 1) "${maxOf(50, (km * 20).roundToInt() * 50)} m" else "%.1f km".format(km)

/** Rough travel time: 1.3 times the distance at 30 km/h, at least one minute. */
fun minutesText(km: Double): String = "about ${(1.3 * km * 60 / 30).roundToInt().coerceAtLeast(1)} min"

/** A point only when both coordinates are present. */
fun pointOf(latitude: Double?, longitude: Double?): GeoPoint? =
    if (latitude != null && longitude != null) GeoPoint(latitude, longitude) else null

/**
 * Open a link, minting a site handoff first for links into the signed-in site. Falls back to
 * opening the link as-is when the handoff fails.
 */
fun openLink(context: Context, url: String): Boolean {
    // A non-null result means the link needs a handoff. Null covers signed-out users, other hosts
    // and public pages.
    val site = siteHandoffPath(url)
    if (site != null) {
        // The handoff request and the opening run on handoffScope; the call reports success at once.
        handoffScope.launch {
            // Any failure here, whether in the POST, the decoding or the URL building, yields the
            // original url, so the page still opens.
            val target = runCatching {
                val api = OrderApp.api
                // The code and the site path are URL-encoded so that their own characters survive
                // as query values. side carries the account type name.
                val handoff = api.json.decodeFromString(
                    Handoff.serializer(),
                    api.call("POST", "/api/auth/handoff", null).orEmpty(),
                )
                "${api.baseUrl}/#/handoff?code=${Uri.encode(handoff.code)}" +
                    "&next=${Uri.encode(site)}&side=${api.accountType.name}"
            }.getOrDefault(url)
            // A failed startActivity is swallowed here, because the caller has already been told
            // true.
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
        return true
    }
    // Plain links open directly, and the result reports whether startActivity returned without
    // throwing.
    return runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess
}

/** The site path behind [url] when it links into this site while signed in, otherwise null. */
private fun siteHandoffPath(url: String): String? = runCatching {
    // Any exception while reading the API state is caught by runCatching and treated as needing no
    // handoff.
    val api = OrderApp.api
    if (api.user == null) return@runCatching null
    val prefix = "${api.baseUrl}/"
    if (!url.startsWith(prefix)) return@runCatching null
    // The bare root and the index.html form map to the same hash path. For example, base plus
    // index.html#/orders/7 gives #/orders/7.
    val path = url.removePrefix(prefix).removePrefix("index.html")
    if (!path.startsWith("#/")) return@runCatching null
    // Because matching is by prefix, #/track/ covers every tracking page. Any other path under #/
    // gets a handoff.
    if (PUBLIC_PAGES.any { path.startsWith(it) }) null else path
}.getOrNull()

/** A Google Maps driving directions deep link to [to]. */
fun googleMapsDirections(to: GeoPoint): String =
    "https://www.google.com/maps/dir/?api=1&destination=${to.latitude},${to.longitude}&travelmode=driving"

/** A Waze navigation deep link to [to]. */
fun wazeDirections(to: GeoPoint): String = "https://waze.com/ul?ll=${to.latitude},${to.longitude}&navigate=yes"

/** A Google Maps search pin for [point], for sharing a place rather than navigating to it. */
fun mapLink(point: GeoPoint): String =
    "https://www.google.com/maps/search/?api=1&query=${point.latitude},${point.longitude}"

/** Opens the dialler with [phone] filled in (never dialled automatically). */
fun dial(context: Context, phone: String): Boolean {
    // Everything except digits and plus signs is stripped. For example, "(0) 12-34" becomes
    // "01234".
    val number = phone.filter { it == '+' || it.isDigit() }
    return runCatching {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess
}

/**
 * Open the system share sheet with [text]. Returns whether a share sheet was shown.
 */
fun shareText(context: Context, title: String, text: String): Boolean = runCatching {
    // Only the text extra is set here; shareLink also sets a subject.
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text)
    // The chooser shows the system sheet even when a default share target exists. NEW_TASK lets a
    // non-activity context start it.
    context.startActivity(
        Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}.isSuccess

/**
 * Open the system share sheet for a [url], attaching [title] as the subject. Returns whether a
 * share sheet was shown.
 */
fun shareLink(context: Context, title: String, url: String): Boolean = runCatching {
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .putExtra(Intent.EXTRA_TEXT, url)
    // Returns false only when building or starting the chooser throws.
    context.startActivity(
        Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}.isSuccess
