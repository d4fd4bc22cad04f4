/*
 * Composable glue between a screen and a single CardPayment instance. rememberCardPayment builds
 * that instance once per composition, giving it a coroutine scope, the context, a saveable
 * pending-payment state and a getter for the latest onPaid callback. It also re-runs check on
 * every resume while card.reference is set. CardPaymentStatus reads reference, note and busy on
 * each recomposition and routes its button taps to check and cancel. CardTestNote is an
 * independent banner shown only in test mode.
 */
package website.orderapp.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import website.orderapp.core.PaymentView

/**
 * Creates and remembers the card-payment component for a screen. It re-checks
 * the payment whenever the app returns to the foreground while one is pending.
 * Call from the Composable the card tenders live in.
 */
@Composable
fun rememberCardPayment(onPaid: suspend (PaymentView) -> Unit): CardPayment {
    // Coroutines started from this scope are cancelled when the composable leaves the composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Survives rotation / recreation.
    val pending = rememberSaveable { mutableStateOf<String?>(null) }

    // Always the latest onPaid, so the once-built card payment never calls a stale one.
    val latestOnPaid by rememberUpdatedState(onPaid)

    // With no keys, this block runs once. The scope, context and pending state from the first
    // composition are captured for good, while the lambda reads latestOnPaid each time it is
    // called.
    val card = remember {
        CardPayment(scope, context, pending) { latestOnPaid }
    }

    // Re-check the payment on ON_RESUME while one is pending.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new lifecycle owner removes the old observer and registers a fresh
    // one.
    DisposableEffect(lifecycleOwner) {
        // Adding an observer to an already resumed lifecycle replays ON_RESUME, so a pending
        // payment restored after recreation is checked as soon as this first runs.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && card.reference != null) card.check()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Without removal, the lifecycle would keep the observer, and through it the card, after
        // this composable is gone.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The same instance is returned on every recomposition, so callers can hold it as stable.
    return card
}

/**
 * The test-mode note shown above the card-payment UI. Renders nothing when
 * `testMode` is false.
 */
@Composable
fun CardTestNote(testMode: Boolean) {
    // Returning early emits no UI at all, so no space is reserved.
    if (!testMode) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Text(
            "Test mode - no real money is taken. Use a PayFast sandbox card.",
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The "waiting for your card payment" panel: the status, a check button, and
 * Cancel. Shows the error banner instead when no payment is pending.
 */
@Composable
fun CardPaymentStatus(card: CardPayment) {
    // A missing reference means there is nothing to wait for, so only card.note is surfaced,
    // through ErrorBanner.
    if (card.reference == null) {
        ErrorBanner(card.note)
        return
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.onSurface),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Waiting for your card payment", fontWeight = FontWeight.SemiBold)
            // A non-null note replaces the default instructions.
            Text(
                card.note ?: "Finish paying in your browser, then come back here. Your order is " +
                    "placed as soon as the payment succeeds.",
                style = MaterialTheme.typography.bodySmall,
            )
            // While busy, this shows its loading state.
            PrimaryButton(
                label = "I have paid - check",
                icon = Icons.Filled.Refresh,
                loading = card.busy,
                modifier = Modifier.fillMaxWidth(),
                onClick = { card.check() },
            )
            // Disabled while busy, so a cancel cannot start during a check that is still running.
            GhostButton(
                label = "Cancel this payment",
                icon = Icons.Filled.Close,
                modifier = Modifier.fillMaxWidth(),
                enabled = !card.busy,
                onClick = { card.cancel() },
            )
        }
    }
}
