/*
 * The Profile tab's account box: who is signed in, signing out and deleting the account.
 */
package website.orderapp.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import website.orderapp.core.OrderApp

/** Signing out clears the session, which takes the app back to the sign-in screen. */
@Composable
fun AccountCard() {
    val api = OrderApp.api
    val scope = rememberCoroutineScope()
    val user = api.user
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Signed in as", style = MaterialTheme.typography.labelMedium)
            user?.let {
                Text(it.fullName, fontWeight = FontWeight.SemiBold)
                Text(it.email, style = MaterialTheme.typography.bodySmall)
            }
            GhostButton("Sign out", Icons.AutoMirrored.Filled.Logout) { scope.launch { logoutAccount(api) } }
            DeleteAccountButton()
        }
    }
}
