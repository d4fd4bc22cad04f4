/*
 * Compose cards for a driver who cannot go on duty yet. One card lists each required action with
 * its title, its detail and an optional button, and passes a tapped action back through a
 * callback. The other states how many steps remain and offers one button that calls its callback.
 * Neither keeps state: all content comes from parameters, and the caller decides what a tap does.
 */
package website.orderapp.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import website.orderapp.core.RequiredAction
import website.orderapp.core.ui.GhostButton
import website.orderapp.core.ui.PrimaryButton

/**
 * Actions are shown in list order. The header count comes from actions.size, so an empty list
 * still shows "Required actions (0)" and the hint, with no rows below them.
 */
@Composable
private fun RequiredActionsCard(
    modifier: Modifier,
    actions: List<RequiredAction>,
    onAct: (RequiredAction) -> Unit
) {
    // The scheme is read once so that both secondary texts use the same onSurfaceVariant color.
    val scheme: ColorScheme = MaterialTheme.colorScheme
    // The caller's modifier comes first and fillMaxWidth is added after it, so the card always
    // takes the full available width.
    OutlinedCard(modifier = modifier.fillMaxWidth()) {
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
