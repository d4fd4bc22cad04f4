/*
 * The three screens shown while no one is signed in: sign in (with the standing of a deactivated
 * account and its appeal), create an account, and confirm the email address. Each is a plain
 * scrolling form over the app-wide snackbar host; the work is done by signIn, submitAppeal,
 * submitRegistration, confirmEmailSubmit and resendConfirmEmailCode.
 */
package website.orderapp.core.ui

import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import website.orderapp.core.AccountType
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp
import website.orderapp.core.Standing

/** A scrolling column over the app-wide snackbar host. */
@Composable
private fun AuthFrame(content: @Composable ColumnScope.() -> Unit) {
    Scaffold(snackbarHost = { SnackbarHost(LocalSnackbar.current) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** Sign in; a deactivated account shows its standing here, with its appeal. */
@Composable
fun SignInScreen(
    appName: String,
    tagline: String,
    @DrawableRes logo: Int,
    onConfirm: (String) -> Unit,
    onRegister: () -> Unit,
) {
    val api = OrderApp.api
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val server = rememberSaveable { mutableStateOf(api.baseUrl) }
    val email = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val standing = remember { mutableStateOf<Standing?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    AuthFrame {
        Image(painterResource(logo), null, Modifier.size(96.dp))
        Text(appName, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        Text(tagline, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Field("Server", server.value, { server.value = it }, keyboardType = KeyboardType.Uri)
        Field("Email", email.value, { email.value = it }, keyboardType = KeyboardType.Email)
        Field("Password", password.value, { password.value = it }, keyboardType = KeyboardType.Password)
        PrimaryButton("Sign in", Icons.AutoMirrored.Filled.Login, busy.value, Modifier.fillMaxWidth()) {
            scope.launch { signIn(api, onConfirm, busy, server, standing, email, password, error) }
        }
        ErrorBanner(error.value)
        standing.value?.let { StandingCard(it, email.value, password.value) { s -> standing.value = s } }
        // The new account is made on the server entered here, as a sign-in would be.
        GhostButton("Create an account", Icons.Filled.PersonAdd, modifier = Modifier.fillMaxWidth()) {
            api.baseUrl = server.value
            onRegister()
        }
    }
}

/** The standing of a deactivated account: why and since when, the appeal, and a form to send one. */
@Composable
private fun StandingCard(standing: Standing, email: String, password: String, onChanged: (Standing) -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val text = rememberSaveable { mutableStateOf("") }
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("This account is deactivated", fontWeight = FontWeight.SemiBold)
            standing.deactivatedAt?.let { Text("Since ${it.substringBefore('T')}") }
            standing.reason?.let { Text(it) }
            standing.appeal?.let { a ->
                Text("Your appeal: ${a.status.lowercase()}", fontWeight = FontWeight.SemiBold)
                a.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                a.decisionNote?.let { Text(it) }
            }
            if (standing.canAppeal) {
                standing.appealBy?.let { Text("You can appeal until ${it.substringBefore('T')}", style = MaterialTheme.typography.bodySmall) }
                Field("Your message", text.value, { text.value = it }, problem.value)
                PrimaryButton("Send my appeal", Icons.AutoMirrored.Filled.Send, busy.value, Modifier.fillMaxWidth()) {
                    scope.launch { submitAppeal(email, password, onChanged, snackbar, busy, problem, text) }
                }
            }
        }
    }
}

/** Create an account of [accountType]; a confirmation answer goes on to [onConfirm] with the address. */
@Composable
fun RegisterScreen(
    accountType: AccountType,
    appName: String,
    onConfirm: (String) -> Unit,
    onBack: () -> Unit,
) {
    val api = OrderApp.api
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // An invite link's code, while held, fills the affiliate code in.
    val form = rememberSaveable(stateSaver = RegisterForm.Saver) { mutableStateOf(RegisterForm(affiliateCode = api.invitedBy.orEmpty())) }
    val failure = remember { mutableStateOf<ApiException?>(null) }
    val f = form.value
    val err = { field: String -> failure.value?.fieldError(field) }
    // The same split as RegisterForm.toRequest: only the fields this account type sends are shown.
    val hasAddress = accountType == AccountType.CUSTOMER || accountType == AccountType.DRIVER
    BackHandler(onBack = onBack)

    AuthFrame {
        Text("Create your $appName account", style = MaterialTheme.typography.headlineSmall)
        ErrorBanner(failure.value?.takeIf { it.fields.isEmpty() }?.message)
        Field("Full name", f.fullName, { form.value = f.copy(fullName = it) }, err("name"))
        Field("Email", f.email, { form.value = f.copy(email = it) }, err("email"), KeyboardType.Email)
        Field("Password", f.password, { form.value = f.copy(password = it) }, err("password"), KeyboardType.Password)
        if (hasAddress || accountType == AccountType.AFFILIATE) {
            Field("Phone", f.phone, { form.value = f.copy(phone = it) }, err("phone"), KeyboardType.Phone)
        }
        if (hasAddress) {
            Field("Address", f.addressLine1, { form.value = f.copy(addressLine1 = it) }, err("addressLine1"))
            Field("Address line 2", f.addressLine2, { form.value = f.copy(addressLine2 = it) }, err("addressLine2"))
        }
        if (hasAddress || accountType == AccountType.AFFILIATE) {
            Field("City", f.city, { form.value = f.copy(city = it) }, err("city"))
        }
        if (hasAddress) {
            Field("Postal code", f.postalCode, { form.value = f.copy(postalCode = it) }, err("postcode"))
        }
        if (accountType == AccountType.DRIVER) {
            Field("Vehicle (e.g. scooter)", f.vehicle, { form.value = f.copy(vehicle = it) }, err("vehicle"))
        }
        if (accountType == AccountType.RESTAURANT) {
            Field("Affiliate code", f.affiliateCode, { form.value = f.copy(affiliateCode = it) }, err("affiliateCode"))
        }
        if (accountType == AccountType.AFFILIATE) {
            Field("How you will find restaurants", f.pitch, { form.value = f.copy(pitch = it) }, err("pitch"))
        }
        PrimaryButton("Create the account", Icons.Filled.PersonAdd, busy.value, Modifier.fillMaxWidth()) {
            scope.launch { submitRegistration(api, accountType, onConfirm, busy, form, failure) }
        }
        GhostButton("Back", Icons.AutoMirrored.Filled.ArrowBack, modifier = Modifier.fillMaxWidth(), onClick = onBack)
    }
}

/** Confirm [email] with the code sent to it; a confirmed account is signed in. */
@Composable
fun ConfirmEmailScreen(email: String, appName: String, onContinue: () -> Unit) {
    val api = OrderApp.api
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    val busy = remember { mutableStateOf(false) }
    val code: MutableState<String> = rememberSaveable { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }

    AuthFrame {
        Text("Confirm your email", style = MaterialTheme.typography.headlineSmall)
        Text("We sent a code to $email. Enter it here to finish creating your $appName account.")
        Field("Code", code.value, { code.value = it }, problem.value, KeyboardType.Number)
        PrimaryButton("Confirm", Icons.Filled.Check, busy.value, Modifier.fillMaxWidth()) {
            scope.launch {
                confirmEmailSubmit(api, email, busy, code, problem)
                // Confirmed: the session has started, so the flags are reset behind Home.
                if (problem.value == null) onContinue()
            }
        }
        GhostButton("Send a new code", Icons.Filled.Email, !busy.value, Modifier.fillMaxWidth()) {
            scope.launch { resendConfirmEmailCode(api, email, snackbar, code, problem) }
        }
        GhostButton("Continue to sign in", Icons.AutoMirrored.Filled.Login, modifier = Modifier.fillMaxWidth(), onClick = onContinue)
    }
}
