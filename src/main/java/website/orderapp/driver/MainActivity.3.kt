/*
 * Renders the driver's deliveries tab from a live Board: without a profile it only offers to set
 * an address; otherwise it keeps the unfinished deliveries, parcels and rides, decides whether
 * going on duty is allowed, and lists required actions, a duty button and an active count. Going
 * on duty passes through a safety checklist dialog when the board carries one, then calls the
 * online API in a coroutine, shows any error in the snackbar and reloads the board. Active
 * deliveries are handed to history tracking whenever that list changes.
 */
package website.orderapp.driver

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import website.orderapp.core.GeoPoint
import website.orderapp.core.apis
import website.orderapp.core.attempt
import website.orderapp.core.ui.EmptyState
import website.orderapp.core.ui.History
import website.orderapp.core.ui.Live
import website.orderapp.core.ui.PrimaryButton
import website.orderapp.core.ui.pointOf

@Composable
private fun DeliveriesTab(
    live: Live<Board>,
    history: History,
    location: State<GeoPoint?>,
    openProfile: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val latest by location
    val showAll = remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    // Read into a local so the fallback below works on one plain nullable value rather than the
    // delegated state.
    val here = latest
    Screen(title = "Deliveries", live = live, snackbar = snackbar) { b ->
        val profile = b.profile
        if (profile == null) {
            EmptyState("Add the address you work from before taking deliveries.") {
                PrimaryButton("Set my address", Icons.Filled.Person, onClick = openProfile)
            }
            return@Screen
        }
        val active = b.mine.filter { !it.status.isFinished }
        // Keyed on the filtered list, so tracking restarts only when the set of unfinished
        // deliveries compares unequal to the previous one.
        LaunchedEffect(active) { history.track(active) }
        val parcelsActive = b.parcelsMine.filter { !it.isFinished }
        val hold = b.standing?.hold
        // SELFIE and RIDES actions are neither listed nor counted toward blocking.
        val stops = (b.standing?.actions ?: emptyList()).filter { it.code != "SELFIE" && it.code != "RIDES" }
        val ridesActive = b.ridesMine.filter { !it.isFinished }
        // An unfinished safety checklist or any required action other than a hold blocks going on duty
        val blocked = b.checklist?.ready == false || stops.any { it.code != "HOLD" }
        // With no live fix the profile's coordinates stand in, so the count line still names a
        // place.
        val from = here ?: pointOf(profile.latitude, profile.longitude)

        fun setDuty(on: Boolean) {
            scope.launch {
                // A non-null result is the error text for the snackbar; the board reloads whether
                // or not the call failed.
                val error = attempt { setDutyAttempt(on) }
                if (error != null) snackbar.showSnackbar(error)
                live.reload()
            }
        }

        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            items(stops) { action -> Text(action.title) }
            // A hold hides the button even though a HOLD action alone does not set blocked.
            if (hold == null && !blocked) {
                item {
                    PrimaryButton("Go on duty", Icons.Filled.Person, onClick = {
                        if (b.checklist != null) checking = true else setDuty(true)
                    })
                }
            }
            item {
                // For example, 2 deliveries, 1 parcel and 0 rides give "3 active near …".
                Text("${active.size + parcelsActive.size + ridesActive.size} active near ${from ?: "you"}")
            }
            item {
                PrimaryButton(if (showAll.value) "Show less" else "Show all", Icons.Filled.Person, onClick = {
                    showAll.value = !showAll.value
                })
            }
        }
        if (checking) {
            SafetyChecklist(
                b.checklist?.vehicleType,
                onDismiss = { checking = false },
                onConfirmed = {
                    checking = false
                    setDuty(true)
                }
            )
        }
    }
}

/**
 * The API result is returned as Any and the caller ignores it.
 */
private suspend fun setDutyAttempt(on: Boolean): Any =
    if (on) apis.goOnline() else apis.goOffline()
