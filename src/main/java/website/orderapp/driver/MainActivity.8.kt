/*
 * Builds the driver-side cards for duty status, pickup reach and unfinished documents, all
 * stateless Compose functions that read the data handed in and report taps only through lambdas.
 * DutyCard reads DriverProfile.available and shows a matching label, text and toggle button.
 * ReachCard reads PickupDistance to build its radius chips, headline and counts, and formats every
 * distance with km. Chosen radius, duty toggle and the show-all switch all flow back to the
 * caller, which must supply updated values for the cards to change on recomposition.
 */
package website.orderapp.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import website.orderapp.core.DriverProfile
import website.orderapp.core.PickupDistance
import website.orderapp.core.ui.GhostButton
import website.orderapp.core.ui.PrimaryButton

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
    val p = MaterialTheme.colorScheme
    OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // An empty 12dp circle used as a status dot, filled with onSurface when available and
            // with outline otherwise.
            Surface(
                modifier = Modifier.size(12.dp),
                shape = CircleShape,
                color = if (profile.available) p.onSurface else p.outline,
            ) {}
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // When the profile's first address line is blank or only whitespace, ifBlank swaps
                // in "your base", so the sentence never ends on an empty place name.
                Text(if (profile.available) "On duty" else "Off duty", fontWeight = FontWeight.Bold)
                Text(
                    if (profile.available) "You are offered deliveries and parcels near ${profile.addressLine1.ifBlank { "your base" }}." else "You are not offered new deliveries.",
                    color = p.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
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

@Composable
private fun ReachCard(
    reach: PickupDistance,
    showAll: Boolean,
    onChoose: (Double) -> Unit,
    onShowAll: (Boolean) -> Unit,
) {
    // Offer the preset radii below the platform limit plus the current pickup radius,
    // de-duplicated and sorted so the picker reads as small → large.
    val options = listOf(1.0, 2.0, 3.0, 5.0, 8.0, 10.0, 15.0).filter { it < reach.platformKm }
        .plus(listOfNotNull(reach.pickupKm))
        .distinct().sorted()
    // The preset list only holds values strictly below platformKm, so the limit itself appears as
    // a chip only when pickupKm equals it; for example, platformKm 8.0 and pickupKm 6.0 give chips
    // 1, 2, 3, 5 and 6 km.
    OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandIcon(Icons.Filled.Navigation, color = MaterialTheme.colorScheme.onPrimaryContainer)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Pickup reach", fontWeight = FontWeight.Bold)
                    Text(
                        "We only offer deliveries that can start within your radius.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // A null pickupKm falls back to the platform limit here, while no chip is selected
            // because pickupKm == v is false for every option.
            Text("Offering pickups within ${km(reach.pickupKm ?: reach.platformKm)}", fontWeight = FontWeight.SemiBold)
            // Source decides the attribution line; any value other than ORGANIZATION is shown as
            // set by platform operations.
            Text(
                "Platform limit: ${km(reach.platformKm)}. "
                    + (if (reach.source == PickupDistance.Source.ORGANIZATION) "Set by the club that runs driver hire."
                       else "Set by platform operations."),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))
            // The working radius
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the already-selected chip does nothing, so a radius can be changed but
                // not cleared from this row.
                options.forEach { v ->
                    FilterChip(
                        selected = reach.pickupKm == v,
                        onClick = { if (reach.pickupKm != v) onChoose(v) },
                        label = { Text(km(v)) },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Waiting, valid jobs", fontWeight = FontWeight.SemiBold)
                    // A count of exactly zero gets a prompt to widen the radius, and any other
                    // count is printed with the same fallback radius as the headline.
                    Text(
                        if (reach.validWaitingOrders == 0) "None within your reach right now. Widen it to see what you can get."
                        else "${reach.validWaitingOrders} deliveries within ${km(reach.pickupKm ?: reach.platformKm)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The switch state is not kept here; showAll comes from the caller and each change
                // is passed straight to onShowAll.
                SwitchBlock(showAll) { onShowAll(it) }
            }
            // The warning row appears only while showAll is true, matching the wider job list the
            // caller then shows.
            if (showAll) {
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    BrandIcon(Icons.Filled.Warning, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Including jobs further out. Choosing one opens a confirmation before you accept.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
