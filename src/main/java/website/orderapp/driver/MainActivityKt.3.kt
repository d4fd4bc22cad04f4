/*
 * Shows and saves the driver's profile form in a scrolling column. On first composition a one-off
 * effect loads the profile and the vehicle registration into local state. Each edit replaces the
 * immutable form with a copy, and the registration is held apart from the form. Saving first
 * rechecks the address, then posts the form and puts the registration in a second request, in that
 * order. Server errors land in one shared state that feeds both the banner and the per-field
 * messages.
 */
package website.orderapp.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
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
    var registration by remember { mutableStateOf("") }
    var failure by remember { mutableStateOf<ApiException?>(null) }
    var busy by remember { mutableStateOf(false) }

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
                registration = quiet { driverStanding() }?.vehicleRegistration.orEmpty()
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
                            recheck?.let { api.auto(it) }
                        } catch (e: ApiException) {
                            // Only an unknown address stops the save; any other ApiException from
                            // the recheck is ignored and saving goes on.
                            if (e.code == "unknown_address") {
                                addressProblem = e.message
                                busy = false
                                return@launch
                            }
                        }
                        try {
                            // If this post throws, the registration put below is skipped and the
                            // error goes to failure.
                            api.call(
                                "POST", "/api/driver",
                                api.json.encodeToString(DriverRequest.serializer(), f),
                            )
                            api.call("PUT", "/api/driver/registration", quiet {
                                """{"registration":${jsonString(registration)}}"""
                            })
                            // Shown only after both requests have returned.
                            snackbar.showSnackbar("Profile saved")
                        } catch (e: ApiException) {
                            failure = e
                        }
                        // Reached after success or after a caught ApiException, ending the busy
                        // state either way.
                        busy = false
                    }
                })

            }
        }
}
