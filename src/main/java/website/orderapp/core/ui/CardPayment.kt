/*
 * Runs a card payment in two steps: start posts the request, stores the returned reference in the
 * caller's pending state and opens the authorization URL in a browser; check later confirms that
 * reference and, once it is paid, clears it and runs the handler from onPaid. busy keeps the two
 * actions from overlapping, and note holds the message to show.
 */
package website.orderapp.core.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp
import website.orderapp.core.PaymentStarted
import website.orderapp.core.PaymentView

/**
 * The Pay-with-Card flow. The card is typed into the gateway page, which opens
 * in a browser; the app only keeps the payment reference and confirms it.
 *
 * The pending reference is held by the caller and passed in as a
 * `MutableState`, so it outlives this object.
 *
 * Not a `@Composable`: it is state and two actions.
 */
class CardPayment(
    private val scope: CoroutineScope,
    private val context: Context,
    private val pending: MutableState<String?>,
    /** Gives what runs once a payment is confirmed, with what the order became. */
    private val onPaid: () -> suspend (PaymentView) -> Unit,
) {
    /**
     * True while a start or check coroutine runs; both actions return at once while it is set.
     */
    var busy by mutableStateOf(false)
        private set

    /**
     * start clears it on entry, and a paid confirmation or cancel clears it; errors and a
     * still-pending answer fill it.
     */
    var note by mutableStateOf<String?>(null)
        private set

    val reference: String? get() = pending.value

    /** Posts [body] to [path] and opens the returned authorization URL. */
    fun start(path: String, body: Any) {
        if (busy) return
        scope.launch {
            busy = true
            note = null
            try {
                // "from=app" asks the server to answer with the authorization
                // URL for this client.
                val api = OrderApp.api
                val text = api.call("POST", "$path?from=app", api.encode(body))
                // An empty answer has nothing to decode and fails like any other refusal.
                val started = if (text.isNullOrEmpty()) {
                    throw ApiException("The server gave no payment page.", 500)
                } else {
                    api.json.decodeFromString(PaymentStarted.serializer(), text)
                }
                // Set before the browser opens, so if no activity can handle the URL the reference
                // is still kept for check.
                pending.value = started.reference
                // Into a browser, not an in-app web view.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(started.authorizationUrl))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: ApiException) {
                note = e.shown
            } catch (e: ActivityNotFoundException) {
                note = "No browser on this phone could open the payment page."
            }
            // Runs after success or after either caught exception, so the actions become usable
            // again.
            busy = false
        }
    }

    /** Asks the server whether the pending payment went through. */
    fun check() {
        // With no stored reference there is nothing to confirm, so check does nothing until a
        // start has succeeded.
        val ref = pending.value ?: return
        if (busy) return
        scope.launch {
            busy = true
            try {
                val api = OrderApp.api
                val text = api.call("POST", "/api/payments/$ref/confirm", null)
                // An empty answer has nothing to decode and fails like any other refusal.
                val payment = if (text.isNullOrEmpty()) {
                    throw ApiException("The server gave no payment status.", 500)
                } else {
                    api.json.decodeFromString(PaymentView.serializer(), text)
                }
                // Any status other than PAID or PENDING is final: the reference is dropped and the
                // user must start again.
                when (payment.status) {
                    "PAID" -> {
                        pending.value = null
                        note = null
                        // onPaid is called now to get the handler, which is then awaited in this
                        // coroutine, so busy stays true until it returns.
                        onPaid()(payment)
                    }
                    // Not paid yet: keep the reference so it can be checked again.
                    "PENDING" -> note = payment.message
                        ?: "We have not received this payment. If you paid, check again in a moment."
                    else -> {
                        pending.value = null
                        note = payment.message ?: "The payment did not go through. Nothing was ordered."
                    }
                }
            } catch (e: ApiException) {
                note = e.message
            }
            busy = false
        }
    }

    /**
     * Drops the reference locally only; nothing is sent to the server and busy is not checked.
     */
    fun cancel() {
        pending.value = null
        note = null
    }
}
