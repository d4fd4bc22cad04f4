/*
 * Draws an outlined, full-width card that invites restaurants and shares Invite.message for the
 * given code through the share flow.
 */
package website.orderapp.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A card inviting a restaurant: a heading, the [explanation], a button that
 * shares the invitation message (Invite.message) for [code], and an optional
 * [extra] below the button.
 */
@Composable
fun InviteRestaurantCard(
    code: String?,
    explanation: String,
    extra: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    val shape = MaterialTheme.shapes.small
    // The 2 dp border uses the onSurface colour, so the outline follows the current theme.
    val stroke = BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface)
    Surface(Modifier.fillMaxWidth(), shape, border = stroke) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Know a restaurant?", fontWeight = FontWeight.Bold)
            Text(explanation, style = MaterialTheme.typography.bodySmall)
            // The remember is keyed on context and code. It keeps one click lambda across
            // recompositions and rebuilds it only when either key changes, so the shared message
            // always matches the current code.
            val send = remember(context, code) {
                { shareText(context, "Share the OrderApp Restaurant app",
                    Invite.message(code)) }
            }
            PrimaryButton("Share the Restaurant app", Icons.Filled.Share, false,
                Modifier.fillMaxWidth(), onClick = { send() })
            // extra runs last inside the Column, so it sits below the button with the same 6 dp
            // spacing. Its default is empty.
            extra()
        }
    }
}
