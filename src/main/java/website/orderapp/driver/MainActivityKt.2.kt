/*
 * Shows a modal safety checklist made of the vehicle type's own lines followed by the fixed ALWAYS
 * lines. Ticks live in one remembered set of row indices. Tapping a row adds or removes its index,
 * and Continue only enables once the set covers every line. Cancel, or dismissing the dialog,
 * calls onDismiss, while Continue calls onConfirmed.
 */
package website.orderapp.driver

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The safety checklist dialog, its tickable rows and the buttons that confirm or dismiss it.
// CHECKS (vehicle type -> its own checklist lines) is declared elsewhere in this file.

private val ALWAYS = listOf(
    "My delivery bag is clean and secured",
    "My phone is mounted - I will not hold it while moving",
    "I am rested and sober, and will keep to the rules of the road",
)

/**
 * Both outcomes are left to the caller through the two callbacks, and nothing is closed or saved
 * here.
 */
@Composable
private fun SafetyChecklist(vehicleType: String, onDismiss: () -> Unit, onConfirmed: () -> Unit) {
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
