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

private const val REPORT_EVERY_MS = 20_000L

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

internal fun getApi(): Api = OrderApp.api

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
