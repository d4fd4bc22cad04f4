/*
 * Lets the signed-in user delete their account through a chain of dialogs driven by shared
 * remembered state: the button opens a password dialog, a filled password opens a second "are you
 * sure" dialog, and its confirmation calls send. send runs closeAccount in a coroutine and routes
 * the outcome back into state. A wallet_not_empty refusal opens a third dialog that can resend
 * with forfeit set or send the user to the wallet page, while any other ApiException message is
 * shown under the password field. Because every dialog reads the same password state, the password
 * typed once is reused by both sends.
 */
package website.orderapp.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp

/**
 * Deletes the signed-in account after asking for the password and a second
 * confirmation.
 *
 * If the server answers that the wallet still holds money, the user is asked to
 * cash it out first or to give the balance up and delete anyway.
 */
@Composable
fun DeleteAccountButton() {
    val api = OrderApp.api
    val context = LocalContext.current
    // The scope is tied to this composable, so a closeAccount call still running is cancelled if
    // the button leaves the composition.
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current

    // open keeps the password dialog shown while the confirmation and wallet dialogs appear over
    // it, so the typed password and any problem text survive between them.
    var open by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    /**
     * The server's message when it answered wallet_not_empty; while set, the
     * dialog offering to give up the balance is shown.
     */
    var wallet by remember { mutableStateOf<String?>(null) }

    // busy is set before the call and cleared after it whichever way it ends, and while set it
    // disables the field and buttons of the password dialog and blocks its dismissal.
    fun send(forfeit: Boolean) {
        scope.launch {
            busy = true
            try {
                api.closeAccount(password, forfeit)
                open = false
                password = ""
                // Signed out, this button leaves the screen and its scope ends: the message is told
                // on a scope of its own, over the sign-in screen.
                MainScope().launch { snackbar.showSnackbar("Your account has been deleted") }
            } catch (e: ApiException) {
                // Only a first attempt is redirected to the wallet dialog; if a forfeit attempt
                // still gets wallet_not_empty, the message lands in problem instead, so the wallet
                // dialog cannot reopen in a loop.
                if (e.code == "wallet_not_empty" && !forfeit) {
                    wallet = e.message
                } else {
                    problem = e.message
                }
            }
            // Reached after both success and a caught ApiException, since the catch does not
            // rethrow.
            busy = false
        }
    }

    // Each opening starts with an empty password and no message, so text left from an earlier
    // attempt is never resent.
    GhostButton(
        label = "Delete my account",
        icon = Icons.Filled.Delete,
        onClick = {
            password = ""
            problem = null
            open = true
        },
    )

    if (open) {
        AlertDialog(
            onDismissRequest = { if (!busy) open = false },
            title = { Text("Delete your account?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "This erases your name, email address, phone number and addresses, and signs " +
                            "you out on every device. It cannot be undone.",
                    )
                    Text(
                        "Records we must keep by law are kept, no longer under your name: orders, " +
                            "payments and invoices and, for a driver, the documents and selfies.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "It cannot be done while an order, parcel or delivery is on the go. If your " +
                            "wallet still holds money you are asked to cash it out first or give it up.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The privacy link is built from the same base URL the api client uses.
                    TextButton(onClick = { openLink(context, "${api.baseUrl}/#/privacy") }) {
                        Text("How we treat your information")
                    }

                    // Editing the password clears the last error, so the message never refers to a
                    // password already changed.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it; problem = null },
                        enabled = !busy,
                        singleLine = true,
                        label = { Text("Password") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                    // Holds either the local empty-password warning or the server's ApiException
                    // message.
                    problem?.let { Text(it, fontWeight = FontWeight.SemiBold) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        if (password.isEmpty()) {
                            // An empty password is caught here without any call to the server.
                            problem = "Enter your password to delete your account."
                        } else {
                            confirming = true
                        }
                    },
                ) { Text("Delete account") }
            },
            dismissButton = {
                TextButton(enabled = !busy, onClick = { open = false }) { Text("Keep it") }
            },
        )
    }

    // Confirming closes only this dialog before sending, so the password dialog underneath shows
    // the busy state and any resulting error.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text("Are you sure?") },
            text = { Text("Your details are erased and you are signed out. This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    send(forfeit = false)
                }) { Text("Yes, delete my account") }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { Text("Go back") }
            },
        )
    }

    // The server's message is shown ahead of a fixed warning. Giving up the balance resends with
    // forfeit true and the same password. Cashing out closes every dialog and opens the wallet
    // page at the api base URL.
    wallet?.let { message ->
        AlertDialog(
            onDismissRequest = { wallet = null },
            title = { Text("Your wallet still has money in it") },
            text = {
                Text(
                    "$message Giving it up cannot be undone.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    wallet = null
                    send(forfeit = true)
                }) { Text("Give up the balance and delete") }
            },
            dismissButton = {
                TextButton(onClick = {
                    wallet = null
                    open = false
                    openLink(context, "${api.baseUrl}/#/wallet")
                }) { Text("Cash it out first") }
            },
        )
    }
}
