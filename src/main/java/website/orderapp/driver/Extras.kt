/*
 * Driver-screen extras built with Compose: a regularly refreshed card of where jobs are starting,
 * a card of compliments and awards, a notice of documents running out soon, and a photo step for
 * safe drops. HotCard polls the API in an endless effect loop, keeps the figures and map bitmap in
 * remembered state, and draws HotKey and HotRow from them. SafeDropPhoto and ParcelDropPhoto check
 * status and safe-drop permission, then hand off to DropPhoto. DropPhoto takes a picture into a
 * cache file through a FileProvider URI, passes it through upright to shrink and straighten it,
 * uploads the JPEG and calls back so the caller can reload.
 */
package website.orderapp.driver

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import website.orderapp.core.*
import website.orderapp.core.ui.*

// how often the busy figures and the map are fetched again
private const val HOT_EVERY_MS = 3 * 60_000L

/** Where jobs have been starting near the driver: a map, a key and the busiest places. */
@Composable
fun HotCard() {
  // Null until the first successful fetch, and the whole card is skipped while it is null.
  val hot = remember { mutableStateOf<Hot?>(null) }
  // Held apart from the figures, so the text can show while the map and its key are still missing.
  val bmp = remember { mutableStateOf<ImageBitmap?>(null) }
  val ctx = LocalContext.current
  // Keyed on Unit, so the loop starts once when the card enters composition and is cancelled at
  // the delay when it leaves.
  LaunchedEffect(Unit) {
    // refresh every three minutes; a failed or empty refresh keeps what was shown before
    while (true) {
      // A null result from quiet skips the assignment, so the last good figures stay on screen.
      quiet { fetchHot() }?.let { hot.value = it }
      val bytes = api.bytes("/api/driver/hot/map")
      // Decoding runs off the main thread; decodeByteArray returns null for bytes that are not an
      // image, which leaves the previous map in place.
      withContext(Dispatchers.Default) { decodeHotImage(bytes) }
        ?.let { bmp.value = it }
      delay(HOT_EVERY_MS)
    }
  }
  hot.value?.let { h ->
    val c = MaterialTheme.colorScheme
    // When live is true, distances are measured from the driver; otherwise they are measured from
    // their base.
    val where = if (h.live) "you" else "your base"
    // Whole numbers lose the fraction: 5.0 becomes "5 km", while 2.5 stays "2.5 km".
    val km = h.radiusKm.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } + " km"
    OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text("Where it is busy", fontWeight = FontWeight.Bold)
      // Singular only for exactly one, e.g. 1 gives "1 job started", 3 gives "3 jobs started".
      Text(if (h.recentJobs > 0) "${h.recentJobs} job${if (h.recentJobs == 1) "" else "s"} started within $km of $where in the last ${h.minutes} minutes."
           else "Quiet within $km of $where in the last ${h.minutes} minutes.")
      // The key explains marks on the map, so it is drawn only when a map bitmap exists.
      bmp.value?.let { img ->
        Image(img, contentDescription = "Map of where jobs have been starting near you",
          Modifier.fillMaxWidth().aspectRatio(1.4f).clip(MaterialTheme.shapes.small)
            .border(1.dp, c.outlineVariant, MaterialTheme.shapes.small),
          contentScale = ContentScale.FillWidth)
        // the key says what each mark on the map means
        HotKey(if (h.live) "You" else "Your base", h.minutes)
      }
      // Recent places keep the server's order and take its first three; usual places are
      // re-sorted, e.g. usual counts 2, 7, 0, 4 give 7, 4, 2.
      val lately = h.places.filter { it.recent > 0 }.take(3)
      val usually = h.places.filter { it.usual > 0 }.sortedByDescending { it.usual }.take(3)
      if (lately.isNotEmpty()) {
        Text("Busiest right now", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        // The recent count fills the count column, and Map opens a Google Maps search for the
        // place's coordinates.
        lately.forEach { p -> HotRow("${p.recent}", p) { openLink(ctx, "https://www.google.com/maps/search/?api=1&query=${p.latitude},${p.longitude}") } }
      }
      if (usually.isNotEmpty()) {
        Text("Usually busy around this time of day", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        // A null count means HotRow draws no count column for these rows.
        usually.forEach { p -> HotRow(null, p) { openLink(ctx, "https://www.google.com/maps/search/?api=1&query=${p.latitude},${p.longitude}") } }
      }
      if (lately.isEmpty() && usually.isEmpty()) Text("Not enough jobs here yet to say where it is busy.",
        color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
      Text("A guide to where to wait, from where jobs have been starting. Nobody is sent anywhere, and it changes nothing about what you are offered.",
        color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    } }
  } // no card until the first figures arrive
}

/** What the three marks on the map mean. */
@Composable
private fun HotKey(you: String, minutes: Int) {
  val c = MaterialTheme.colorScheme
  // One swatch per kind of map mark, wrapping onto more lines on narrow screens.
  androidx.compose.foundation.layout.FlowRow(
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      // A 10 dp square turned 45 degrees draws as a diamond, the mark for the driver or base.
      Box(Modifier.size(10.dp).rotate(45f).background(c.onSurface))
      Text(you, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      Box(Modifier.size(12.dp).background(c.onSurface, CircleShape))
      Text("Jobs in the last $minutes min", color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      Box(Modifier.size(12.dp).border(2.dp, c.onSurface, CircleShape))
      Text("Usually busy around this time (dashed)", color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
  }
}

/** Metres under a kilometre, rounded down to 50 m; otherwise kilometres to one decimal. */
private fun kmShort(v: Double): String =
  if (v < 1.0) "${((v * 1000).toInt() / 50) * 50} m" else String.format("%.1f km", v)

/**
 * One place row: an optional bold count in a fixed 32 dp column so names line up, then the area
 * and distance, then a Map button.
 */
@Composable
private fun HotRow(count: String?, place: HotPlace, onMap: () -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    count?.let { Text(it, Modifier.width(32.dp), fontWeight = FontWeight.Bold) }
    Column(Modifier.weight(1f)) {
      // Places with no nearby name fall back to a generic label.
      Text(place.near?.let { "around $it" } ?: "a parcel pickup area")
      // kmShort rounds down below a kilometre, e.g. 0.37 gives 370 m, then 7 × 50 = 350 m; 1.24
      // gives "1.2 km".
      Text("${kmShort(place.kmAway)} away", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    GhostButton("Map", Icons.Default.Map) { onMap() }
  }
}

/**
 * Compliments customers gave, the awards earned and progress towards the ones still to come.
 * Shown even before any compliment, with a line saying how customers give one.
 */
@Composable
fun PraiseCard(praise: Praise) {
  val c = MaterialTheme.colorScheme
  // The awards are split in two by the earned flag; each list keeps the order the server sent.
  val earned = praise.awards.filter { it.earned }
  val upcoming = praise.awards.filter { !it.earned }
  OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("Compliments and awards", fontWeight = FontWeight.Bold)

    if (praise.compliments.isEmpty()) {
      Text("Compliments from customers appear here. They can give one with a rating of 4 or 5 stars.",
        color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    } else {
      // each compliment with how many times it was given
      androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Compliment chips use the unearned style, so they look different from earned awards.
        praise.compliments.forEach { x -> AwardChip("${x.label} × ${x.count}", earned = false) }
      }
    }

    if (earned.isNotEmpty()) {
      Text("Awards earned", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
      androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        earned.forEach { a -> AwardChip(a.title, earned = true) }
      }
    }
    // awards still to earn, each with a progress bar and the count so far
    if (upcoming.isNotEmpty()) {
      Text("Next", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
      upcoming.forEach { a ->
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(a.title, Modifier.weight(1f))
          Box(Modifier.width(64.dp).height(6.dp).background(c.surfaceVariant, CircleShape)) {
            // need is raised to at least 1 to avoid dividing by zero, and the ratio is clamped,
            // e.g. 3 of 10 fills 0.3, 12 of 10 fills 1.0, 2 of 0 fills 1.0.
            Box(Modifier.fillMaxWidth(fraction = (a.have.toFloat() / a.need.coerceAtLeast(1)).coerceIn(0f, 1f))
              .height(6.dp).background(c.onSurface, CircleShape))
          }
          Text("${a.have} of ${a.need}", Modifier.padding(start = 8.dp),
            color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
      }
    }

    Text("Awards are worked out from your deliveries, five-star ratings and time with OrderApp. " +
      "Customers see the ones you have earned beside your name.",
      color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
  } }
}

/** Documents that run out within 30 days; they are renewed on the website, so this links there. */
@Composable
fun ExpiryNotice(checklist: Checklist?) {
  // A null checklist gives no items, and a null expiresInDays counts as Int.MAX_VALUE, so only
  // known dates pass; already expired (negative) days pass as well.
  val soon = (checklist?.items.orEmpty()).filter { (it.expiresInDays ?: Int.MAX_VALUE) <= 30 }
  if (soon.isEmpty()) return // nothing runs out within 30 days, so there is nothing to say
  val ctx = LocalContext.current
  // what runs out and when, in words
  val what = soon.joinToString("; ") { d ->
    "${d.label} " + when (val n = d.expiresInDays ?: 0) {
      in Int.MIN_VALUE..0 -> "runs out today"
      // Zero or fewer days reads "today", e.g. items at 0 and 12 days give "A runs out today; B
      // runs out in 12 days".
      1 -> "runs out tomorrow"
      else -> "runs out in $n days"
    }
  }
  Surface(Modifier.fillMaxWidth().padding(vertical = 8.dp),
    shape = MaterialTheme.shapes.small, border = BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface)) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Row(verticalAlignment = Alignment.Top) {
        Icon(Icons.Default.Event, null)
        Column(Modifier.padding(start = 12.dp)) {
          Text("$what.", fontWeight = FontWeight.Bold)
          Text("Upload the new one now, on the OrderApp website - you keep working on the one you have while it is reviewed.",
            style = MaterialTheme.typography.bodyMedium)
        }
      }
      // opens the documents page on the website
      GhostButton("My documents", Icons.Default.Description) {
        // The documents page is a fragment route under the API's base URL.
        openLink(ctx, "${api.baseUrl}/#/onboarding")
      }
    }
  }
}

/** Photo of where an order was left, asked for once it is picked up and a safe drop is allowed. */
@Composable
fun SafeDropPhoto(order: Order, onChanged: () -> Unit) {
  val sd = order.safeDrop
  // Nothing is drawn unless a safe drop is allowed and the order is picked up; orders compare an
  // enum status, parcels a plain string.
  if (sd?.allowedAt == null || order.status != website.orderapp.core.OrderStatus.PICKED_UP) return
  // An existing photoAt switches DropPhoto to the retake button.
  DropPhoto(order.id, "/api/orders/${order.id}/drop-photo", "order", sd.photoAt != null, onChanged)
}

/** Same for a parcel. */
@Composable
fun ParcelDropPhoto(parcel: Parcel, onChanged: () -> Unit) {
  val sd = parcel.safeDrop
  if (sd?.allowedAt == null || parcel.status != "PICKED_UP") return
  DropPhoto(parcel.id, "/api/parcels/${parcel.id}/drop-photo", "parcel", sd.photoAt != null, onChanged)
}

@Composable
private fun DropPhoto(id: String, path: String, what: String, hasPhoto: Boolean, onChanged: () -> Unit) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val snack = LocalSnackbar.current
  val busy = remember { mutableStateOf(false) }
  // One cache file per id, in a shared "selfies" folder that mkdirs creates if missing;
  // remember(id) keeps the same path across recompositions.
  val file = remember(id) { File(context.cacheDir, "selfies").apply { mkdirs() }.let { File(it, "drop-$id.jpg") } }
  // getUriForFile throws unless a FileProvider registered under this authority covers the folder;
  // the camera app writes the picture through this URI.
  val uri = remember(id) { FileProvider.getUriForFile(context, "${context.packageName}.selfies", file) }
  val camera = rememberLauncherForActivityResult(
    ActivityResultContracts.TakePicture()
  ) { took ->
    // uploadDroppedPhoto turns the shot upright, sends it, tells the driver, deletes the file and
    // calls onChanged; busy keeps the buttons disabled meanwhile.
    if (took) scope.launch { uploadDroppedPhoto(file, snack, path, onChanged, busy) }
  }
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    // runCatching swallows launch failures such as no camera app, and Unit gives the lambda the ()
    // -> Unit type the buttons expect.
    val shoot = { runCatching { camera.launch(uri) }; Unit }
    // Before any photo there is a primary button with guidance; after one, only a quieter retake
    // button.
    if (!hasPhoto) {
      PrimaryButton("Photograph where you leave it", Icons.Default.PhotoCamera, busy.value) { shoot() }
      Text("Choose a place out of sight and out of the weather. The photo must show the $what and where it is.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    } else GhostButton("Retake the photo", Icons.Default.PhotoCamera, enabled = !busy.value) { shoot() }
  }
}

/**
 * Reads a camera photo as JPEG, scaled down by powers of two until its long side is under about
 * 3200 px and turned upright from its EXIF orientation. Null when the file is missing or unreadable.
 */
internal fun upright(file: File): ByteArray? {
  // Missing or zero-length files, e.g. a cancelled shot, give null at once.
  if (!file.isFile || file.length() == 0L) return null
  val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  // With inJustDecodeBounds set, only the width and height are read, so even large photos take no
  // pixel memory here.
  BitmapFactory.decodeFile(file.path, bounds)
  var sample = 1
  // The loop doubles sample while half the long side at the next step is still at least 1600, e.g.
  // 4000 px gives 2000 ≥ 1600 so sample 2, then 1000 stops it, decoding at 2000 px.
  while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) sample *= 2
  // A file that cannot be decoded gives null, which DropPhoto reports to the driver.
  val raw = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
  // Any failure reading EXIF counts as normal orientation, so the photo is kept unrotated.
  val orientation = runCatching {
    ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
  }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
  // Only the three plain rotations are handled; mirrored or unknown orientations get 0 degrees.
  val angle = when (orientation) {
    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
    else -> 0f
  }
  // Unrotated images reuse the decoded bitmap; otherwise a filtered, rotated copy is made with the
  // width and height swapped for 90 and 270 degrees.
  val upright = if (angle == 0f) raw
  else Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height,
    Matrix().apply { postRotate(angle) }, true)
  return ByteArrayOutputStream().use { out ->
    upright.compress(Bitmap.CompressFormat.JPEG, 85, out)
    out.toByteArray()
  }
}
