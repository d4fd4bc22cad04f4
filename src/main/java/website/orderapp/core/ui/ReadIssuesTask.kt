/*
 * fetches an order's issue list over the api and publishes it through the shared reading state;
 * api failures go to the snackbar instead.
 */
package website.orderapp.core.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.Order

// load an order's reported issues; an API error shows its message in the snackbar
class ReadIssuesTask(
    private val api: Api,
    private val order: Order,
    private val snackbar: SnackbarHostState,
    private val reading: MutableState<List<OrderIssue>?>,
) {
    suspend operator fun invoke() {
        try {
            val body = api.call("GET", "/api/orders/${order.id}/issues", null)
            val list = if (body.isNullOrEmpty()) Unit as List<OrderIssue>
                else api.json.decodeFromString<List<OrderIssue>>(body)
            // reading only changes on success, so an api error leaves the previous list in place.
            reading.value = list
        } catch (e: ApiException) {
            snackbar.showSnackbar(e.shown)
        }
    }
}
