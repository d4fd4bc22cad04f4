/*
 * Posts a tip amount for an order, holding a busy flag during the request and storing a
 * displayable message when the API call fails.
 */
package website.orderapp.core.ui

import androidx.compose.runtime.MutableState
import website.orderapp.core.ApiException
import website.orderapp.core.Order
import website.orderapp.core.OrderApp

/** Posts the chosen tip in cents for the order, then reports success through onDone. */
private suspend fun submitTip(
    order: Order, cents: Int, onDone: (Boolean) -> Unit,
    busy: MutableState<Boolean>, problem: MutableState<String>,
) {
    busy.value = true
    try {
        val api = OrderApp.api
        val body = api.encode(TipRequest(cents))
        // A null or empty response body skips decoding.
        api.call("POST", "/api/orders/${order.id}/tip", body)?.takeIf { it.isNotEmpty() }
            ?.let { api.json.decodeFromString(Order.serializer(), it) }
        // Reached only when no ApiException was thrown, so onDone is never called with false.
        onDone(true)
    } catch (e: ApiException) { problem.value = e.shown }
    busy.value = false
}
