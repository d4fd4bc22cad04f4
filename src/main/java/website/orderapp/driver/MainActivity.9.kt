/*
 * Renders a driver's pickup-distance setting and reports each choice upward through callbacks
 * without keeping state of its own. The caller owns reach and showAll and must pass the new values
 * back before the selection changes.
 */
package website.orderapp.driver

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import website.orderapp.core.PickupDistance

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
