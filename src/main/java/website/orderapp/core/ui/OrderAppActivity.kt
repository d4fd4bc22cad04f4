/*
 * Routes one Compose screen between the signed-in Home and the sign-in, registration and
 * email-confirmation screens, using two saveable flags plus the API's current user.
 * Notification-tap extras and invite links are read from the launch intent on cold start and from
 * onNewIntent afterwards, and handed off through the shared Opening and Invite objects. Two keyed
 * effects react to session and invite changes: one starts push for a signed-in user and asks for
 * notification permission at most once per user, and the other moves an arriving invite into
 * registration or discards it.
 */
package website.orderapp.core.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import website.orderapp.core.AccountType
import website.orderapp.core.OrderApp
import website.orderapp.core.Push

/**
 * The shared host Activity. Each app is a subclass that supplies its
 * [accountType], [appName], [tagline], [logo] and [Home] screen; the sign-in,
 * registration and email-confirmation flow is written once, here.
 *
 * The Activity is a thin screen-flow router between [SignInScreen],
 * [RegisterScreen] and [ConfirmEmailScreen]; networking and account logic live
 * in [website.orderapp.core.OrderApp].
 */
abstract class OrderAppActivity : ComponentActivity() {

    /**
     * Composed only while OrderApp.api.user is non-null, so subclasses can assume a session inside
     * it.
     */
    @Composable abstract fun Home()
    /**
     * The same value is passed to OrderApp.init, to Invite.from on every intent and to
     * RegisterScreen.
     */
    abstract val accountType: AccountType
    abstract val appName: String

    /** The one-line statement shown on the sign-in screen. */
    abstract val tagline: String

    /** The brand mark drawn on the sign-in screen. */
    @get:DrawableRes abstract val logo: Int

    /** Android 13+ gate for the tray notification; the result is informational. */
    private val askToNotify =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cold start only: a notification tap that opened the app is handled here;
        // a warm one arrives through onNewIntent instead.
        if (savedInstanceState == null) {
            // Runs before OrderApp.init, so the notification target is stored before the backend
            // is set up.
            openFrom(intent)
        }

        // Bring up the backend against this app's account type.
        OrderApp.init(this, accountType)

        // Cold start only: an invite that opened the app is its own first screen.
        if (savedInstanceState == null) {
            // Comes after OrderApp.init and uses the same accountType.
            Invite.from(intent, accountType)
        }
        Push.prepare(this)

        enableEdgeToEdge()
        setContent {
            OrderAppTheme {
                // Snackbars raised anywhere below land on this app-wide host.
                val snackbar = remember { SnackbarHostState() }
                CompositionLocalProvider(LocalSnackbar provides snackbar) {
                // Screen flow is deliberately simple state, not a nav graph:
                // the app is one signed-in surface plus three auth screens.
                var inRegister by rememberSaveable { mutableStateOf(false) }
                // Non-null while a signup is awaiting its inbox confirmation.
                var pendingEmail by rememberSaveable { mutableStateOf<String?>(null) }

                // Register for the tray notification as soon as the session is known,
                // and (at most once per person) ask for the notification permission.
                val signedInAs = OrderApp.api.user?.id
                // Keyed on the user id, so it reruns on every sign-in change: null to "42" starts
                // push, while a change back to null does nothing.
                LaunchedEffect(signedInAs) {
                    if (signedInAs != null && Push.available(this@OrderAppActivity)) {
                        Push.start(this@OrderAppActivity)
                        if (!Push.allowed(this@OrderAppActivity) &&
                            OrderApp.api.noted("notify_$signedInAs") == 0L) {
                            OrderApp.api.note("notify_$signedInAs")
                            askToNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                }

                // An invite reaches whichever screen is showing; nothing is lost
                // mid-wizard or mid-confirmation.
                val invite = Invite.arrived
                LaunchedEffect(invite) {
                    if (invite != null) {
                        // Clearing the shared slot makes the key change to null on the next
                        // composition, and that run does nothing, so each invite is handled once.
                        Invite.arrived = null
                        // An invite only counts for a new account, so a signed-in
                        // session drops its token instead of keeping it in memory.
                        if (OrderApp.api.user != null) {
                            OrderApp.api.invitedBy = null
                            snackbar.showSnackbar(
                                "You are already signed in. An affiliate code only counts when a new account is created."
                            )
                        } else {
                            // open registration, and end the email screen if that's
                            // where the link landed
                            pendingEmail = null
                            // With pendingEmail cleared, the branch chain below lands on
                            // RegisterScreen.
                            inRegister = true
                        }
                    }
                }

                if (OrderApp.api.user != null) {
                    Home()
                } else if (pendingEmail != null) {
                    // The !! relies on the branch condition that was just checked within the same
                    // composition; onContinue resets both flags, which leads back to SignInScreen.
                    ConfirmEmailScreen(
                        email = pendingEmail!!,
                        appName = appName,
                        onContinue = { pendingEmail = null; inRegister = false },
                    )
                } else if (inRegister) {
                    // onConfirm sets pendingEmail, which outranks inRegister, so confirmation
                    // shows without clearing the register flag.
                    RegisterScreen(
                        accountType = accountType,
                        appName = appName,
                        onConfirm = { pendingEmail = it },
                        onBack = { inRegister = false },
                    )
                } else {
                    // Sign-in and registration share the same confirm callback, so either can
                    // start email confirmation.
                    SignInScreen(
                        appName = appName,
                        tagline = tagline,
                        logo = logo,
                        onConfirm = { pendingEmail = it },
                        onRegister = { inRegister = true },
                    )
                }
                }
            }
        }
    }

    /**
     * A notification tap or invite link that arrives while the app is already open.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Unlike onCreate, there is no cold-start check here, so every delivered intent is read.
        openFrom(intent)
        Invite.from(intent, accountType)
    }

    /** Pull the order out of a notification tap, into the one-shot [Opening]. */
    private fun openFrom(intent: Intent?) {
        // An intent with no extras leaves Opening untouched.
        val extras = intent?.extras ?: return
        val orderId = extras.getString("orderId")
        val parcelId = extras.getString("parcelId")
        val rideId = extras.getString("rideId")
        val kind = extras.getString("kind")
        // Any single key is enough, and absent ones stay null; for example, extras holding only
        // rideId "r1" give OpenTarget(null, null, null, "r1"), since kind comes before rideId in
        // the argument order.
        if (orderId != null || parcelId != null || rideId != null || kind != null) {
            Opening.target = OpenTarget(orderId, parcelId, kind, rideId)
            // Consume it, so the same extras are not handled twice.
            intent.removeExtra("orderId")
            intent.removeExtra("parcelId")
            intent.removeExtra("rideId")
            intent.removeExtra("kind")
        }
    }
}
