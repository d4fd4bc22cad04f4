/*
 * Builds the driver's home screen, a scaffold whose title and bottom navigation bar follow the
 * selected tab, with the body switching between deliveries, shop and profile content. The selected
 * tab index drives all three, and a pending Opening target forces the deliveries tab. The file
 * also holds shared helpers: API access, a month-year formatter, and safety checklists per vehicle
 * type plus ones for every vehicle.
 */
package website.orderapp.driver

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import java.time.format.DateTimeFormatter
import website.orderapp.core.Api
import website.orderapp.core.OrderApp
import website.orderapp.core.ui.AppScaffold
import website.orderapp.core.ui.Opening
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch
import website.orderapp.core.ApiException
import website.orderapp.core.DriverRequest
import website.orderapp.core.ProfileView
import website.orderapp.core.quiet
import website.orderapp.core.ui.AccountCard
import website.orderapp.core.ui.AddressParts
import website.orderapp.core.ui.AddressSearch
import website.orderapp.core.ui.ErrorBanner
import website.orderapp.core.ui.Field
import website.orderapp.core.ui.LocalSnackbar
import website.orderapp.core.ui.PrimaryButton
import website.orderapp.core.ui.SectionTitle

internal const val REPORT_EVERY_MS = 20_000L

@Composable
fun DriverHome() {
    // Kept with rememberSaveable so the chosen tab survives configuration changes; 0 is
    // Deliveries.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Order matters: a tab's position here is the index used for the title, the selected item and
    // the when branch below.
    val tabs = listOf(
        "Deliveries" to Icons.Filled.TwoWheeler,
        "Shop" to Icons.Filled.ShoppingBag,
        "Profile" to Icons.Filled.Person,
    )
    // Jump back to the deliveries tab when there is something waiting to be opened
    val opening = Opening.target
    // Re-runs whenever Opening.target changes, and switches to tab 0 only when take() returns
    // non-null.
    LaunchedEffect(opening) { if (Opening.take() != null) tab = 0 }
    // The title is the selected tab's label, e.g. tab 1 shows "Shop".
    AppScaffold(title = tabs[tab].first, actions = {}, bottomBar = {
        NavigationBar {
            // Tapping an item stores its index, which recomposes title and body together.
            tabs.forEachIndexed { i, (label, icon) ->
                NavigationBarItem(tab == i, { tab = i }, { Icon(icon, null) }, label = { Text(label) })
            }
        }
    }) { padding ->
        val m = Modifier.padding(padding)
        // Any index besides 0 and 1 falls to the profile tab.
        when (tab) {
            // The callback lets the deliveries content switch to Profile (index 2).
            0 -> DeliveriesTab(m, openProfile = { tab = 2 })
            1 -> ShopTab(m)
            else -> ProfileTab(m)
        }
    }
}

/** The shared Api the driver files read. */
internal val api: Api get() = OrderApp.api

/**
 * DateTimeFormatter is immutable and thread-safe, so one shared instance is enough.
 */
private val monthYear = DateTimeFormatter.ofPattern("MMM yyyy")

// Safety checks the driver confirms, per vehicle type
private val CHECKS =
    mapOf(
        "BICYCLE" to
            listOf(
                "I am wearing a helmet",
                "My lights and reflectors work",
                "My brakes and tyres are in good order",
            ),
        "SCOOTER" to
            listOf(
                "I am wearing a helmet and protective clothing",
                "My lights, brakes and tyres are in good order",
            ),
        "MOTORBIKE" to
            listOf(
                "I am wearing a helmet and protective clothing",
                "My lights, brakes and tyres are in good order",
            ),
        "CAR" to
            listOf(
                "My lights, brakes and tyres are in good order",
                "I will wear my seat belt",
            ),
    )

// Checks confirmed whatever the vehicle
private val ALWAYS =
    listOf(
        "My delivery bag is clean and secured",
        "My phone is mounted - I will not hold it while moving",
        "I am rested and sober, and will keep to the rules of the road",
    )

/*
 * Shows a modal safety checklist made of the vehicle type's own lines followed by the fixed ALWAYS
 * lines. Ticks live in one remembered set of row indices. Tapping a row adds or removes its index,
 * and Continue only enables once the set covers every line. Cancel, or dismissing the dialog,
 * calls onDismiss, while Continue calls onConfirmed.
 */
// The safety checklist dialog, its tickable rows and the buttons that confirm or dismiss it.
// CHECKS (vehicle type -> its own checklist lines) is declared elsewhere in this file.

/**
 * Both outcomes are left to the caller through the two callbacks, and nothing is closed or saved
 * here.
 */
@Composable
internal fun SafetyChecklist(vehicleType: String, onDismiss: () -> Unit, onConfirmed: () -> Unit) {
    // An unknown vehicle type gets no specific lines, so only the three ALWAYS lines show. If
    // CHECKS gives two lines for a type, items has five, indexed 0 to 4.
    val items = (CHECKS[vehicleType] ?: emptyList()) + ALWAYS
    val checked = remember { mutableStateOf(setOf<Int>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Safety check") },
        icon = { Icon(Icons.Default.Security, null) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Confirm each of these. They keep you, the food and other road users safe.")
                Spacer(Modifier.height(8.dp))
                // Indices come only from this loop, so the set holds at most items.size entries.
                // That is why comparing sizes in the confirm button means every line is ticked.
                items.forEachIndexed { i, line ->
                    // Tapping anywhere on the row toggles its tick.
                    Row(Modifier.fillMaxWidth().clickable {
                        // Building a new set instead of changing the old one is what lets Compose
                        // see the change and redraw.
                        checked.value = if (i in checked.value) checked.value - i else checked.value + i
                    }, verticalAlignment = Alignment.CenterVertically) {
                        // A null onCheckedChange makes the box display-only, so the row's click is
                        // the single toggle and a tap can't flip it twice.
                        Checkbox(checked = i in checked.value, onCheckedChange = null)
                        Text(line, Modifier.padding(start = 8.dp, top = 10.dp, bottom = 10.dp))
                    }
                }
            }
        },
        confirmButton = {
            // Confirming is only possible once every line is ticked.
            TextButton(onClick = onConfirmed, enabled = checked.value.size == items.size) { Text("Continue") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/*
 * Shows and saves the driver's profile form in a scrolling column. On first composition a one-off
 * effect loads the profile and the vehicle registration into local state. Each edit replaces the
 * immutable form with a copy, and the registration is held apart from the form. Saving first
 * rechecks the address, then hands the form and the registration to saveDriverProfile. Server
 * errors land in one shared state that feeds both the banner and the per-field messages.
 */
// ─── Profile ─────────────────────────────────────────────────────────────────

/** The driver's profile form: contact details, vehicle, registration and working address. */
@Composable
fun ProfileTab(modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Null until the load succeeds, so the fields stay hidden while loading and after a failed
    // load.
    var form by remember { mutableStateOf<DriverRequest?>(null) }
    // Kept outside the form because it is read from the standing and saved by its own request.
    val registrationState = remember { mutableStateOf("") }
    var registration by registrationState
    val failureState = remember { mutableStateOf<ApiException?>(null) }
    var failure by failureState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    /* The profile here shows only the driver section, built from the shared Field/AddressSearch kit. */
        var addressPending by remember { mutableStateOf(false) }
        // A message from the save-time address recheck; the banner shows it in preference to any
        // general failure.
        var addressProblem by remember { mutableStateOf<String?>(null) }

        // Keyed on Unit, so the load runs once when this enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            try {
                val body = api.call("GET", "/api/profile", null)
                val profile = if (body.isNullOrEmpty()) {
                    Unit as ProfileView
                } else {
                    api.json.decodeFromString(ProfileView.serializer(), body)
                }
                val driver = profile.driver
                /* The registration lives on the standing, not the profile: the form's own fetch must not raise. */
                registration = quiet { profileStanding() }?.vehicleRegistration.orEmpty()
                // Missing driver fields stay null, except addressLine1, which becomes an empty
                // string, and available, which defaults to true.
                form = DriverRequest(
                    phone = driver?.phone, vehicle = driver?.vehicle,
                    addressLine1 = driver?.addressLine1 ?: "", addressLine2 = driver?.addressLine2,
                    city = driver?.city, postalCode = driver?.postalCode, available = driver?.available ?: true,
                )
            } catch (e: ApiException) {
                // The form stays null in this case, so only the banner shows this error.
                failure = e
            }
        }

        /** A field-level problem from the server, as the message the [Field] shows under that control. */
        val err = remember { { field: String -> failure?.fieldError(field) } }

        Column(
            modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AccountCard()

            InviteCard()

            SectionTitle("Driver details")

            /* Only errors not tied to a field go here; a field error shows under its own control. */
            ErrorBanner(addressProblem ?: failure?.takeIf { it.fields.isEmpty() }?.message)

            form?.let { f ->
                Field("Phone", f.phone.orEmpty(), { form = f.copy(phone = it) }, err("phone"), keyboardType = KeyboardType.Phone)
                Field(
                    "Vehicle (e.g. scooter)", f.vehicle.orEmpty(), { form = f.copy(vehicle = it) }, err("vehicle"),
                )
                // Input is cut to 16 characters, so pasting 20 characters keeps only the first 16.
                Field(
                    "Registration number",
                    registration,
                    { registration = it.take(16) },
                    err("registration"),
                )
                Text(
                    "Shown to the customer and the restaurant while you deliver. Leave empty for a bicycle.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each picked address replaces all four address fields at once, and the end of a
                // lookup clears any earlier recheck problem.
                AddressSearch(
                    "Address you work from",
                    AddressParts(f.addressLine1, f.addressLine2.orEmpty(), f.city.orEmpty(), f.postalCode.orEmpty()),
                    onAddressChange = { a ->
                        form = f.copy(
                            addressLine1 = a.line1, addressLine2 = a.line2,
                            city = a.city, postalCode = a.postalCode,
                        )
                    },
                    error = err,
                    onPendingChange = {
                        addressPending = it
                        if (!it) addressProblem = null
                    },
                )

                Spacer(Modifier.height(8.dp))
                // f is the form as it stood at this composition, and that snapshot is what gets
                // rechecked and sent.
                PrimaryButton("Save", Icons.Filled.Save, busy, Modifier.fillMaxWidth(), onClick = {
                    /* An address lookup still in progress must finish before saving. */
                    if (addressPending) {
                        scope.launch { snackbar.showSnackbar("Still looking up your address") }
                        // Returns before busy is set, so nothing changes until the lookup ends and
                        // Save is pressed again.
                        return@PrimaryButton
                    }

                    addressProblem = null
                    busy = true
                    failure = null
                    scope.launch {
                        /* Recheck the address with the lookup service before saving. */
                        try {
                            val recheck = f.addressLine1.takeIf { it.isNotBlank() }
                                ?: f.city?.takeIf { it.isNotBlank() }
                                ?: f.postalCode?.takeIf { it.isNotBlank() }
                            recheck?.let { api.lookUpAddress(it) }
                        } catch (e: ApiException) {
                            // Only an unknown address stops the save; any other ApiException from
                            // the recheck is ignored and saving goes on.
                            if (e.code == "unknown_address") {
                                addressProblem = e.message
                                busy = false
                                return@launch
                            }
                        }
                        saveDriverProfile(f, snackbar, busyState, registrationState, failureState)
                    }
                })

            }
        }
}
