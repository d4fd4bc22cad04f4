/*
 * Private Compose building blocks for card-style sections: a two-line value/label tile, a status
 * card with a dot, a title, muted text and an optional trailing slot, and a heavier-bordered card
 * for required actions. The actions card only draws the frame, then passes the theme colors, the
 * action list and the callback to requiredActionsCardContent for its inner layout.
 */
package website.orderapp.driver

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import website.orderapp.core.RequiredAction

@Composable
private fun tileContent(value: String, label: String) {
    // Value is stacked above its label and start-aligned, so the bold value reads as the headline.
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun StateCard(title: String, text: String, action: (@Composable () -> Unit)? = null) {
    OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // A 12 dp circle with empty content serves as a fixed outline-colored marker
                // before the title.
                Surface(Modifier.size(12.dp), shape = CircleShape, color = MaterialTheme.colorScheme.outline) {}
                Text(title, Modifier.padding(start = 12.dp), fontWeight = FontWeight.Bold)
            }
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // When action is null nothing is drawn, so the card ends after the description text.
            action?.invoke()
        }
    }
}

@Composable
private fun RequiredActionsCard(actions: List<RequiredAction>, onAct: (RequiredAction) -> Unit) {
    // The scheme is read once so the border and the inner content use the same colors.
    val colors = MaterialTheme.colorScheme
    OutlinedCard(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        border = BorderStroke(2.dp, colors.onSurface)
    ) {
        requiredActionsCardContent(colors, actions, onAct)
    }
}
