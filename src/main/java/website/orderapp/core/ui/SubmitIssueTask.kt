/*
 * posts the form's category and trimmed text to the order's issues endpoint, with busy raised
 * around the request; success calls onDone(true), an api error fills problemState.
 */
package website.orderapp.core.ui

import androidx.compose.runtime.MutableState
import website.orderapp.core.ApiException
import website.orderapp.core.Order
import website.orderapp.core.OrderApp

// submit a reported problem for the order; an API error is kept as the form's problem
class SubmitIssueTask(
    private val order: Order,
    private val onDone: (updated: Boolean) -> Unit,
    private val busy: MutableState<Boolean>,
    private val categoryState: MutableState<String?>,
    private val textState: MutableState<String>,
    private val problemState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        busy.value = true
        try {
            val api = OrderApp.api
            val path = "/api/orders/${order.id}/issues"
            // a category must be chosen before invoke; a null one throws before anything is sent.
            val body = api.encode(IssueRequest(categoryState.value!!, textState.value.trim()))
            api.call("POST", path, body)?.takeIf { it.isNotEmpty() }?.let { api.json.decodeFromString<OrderIssue>(it) } ?: Unit as OrderIssue
            onDone(true)
        } catch (e: ApiException) { problemState.value = e.shown }
        // reached after both success and an api error, so busy clears either way.
        busy.value = false
    }
}
