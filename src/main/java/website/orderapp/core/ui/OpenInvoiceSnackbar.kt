/*
 * pairs opening an order's invoice with the snackbar: invoke passes context and order to
 * openInvoice and shows a message only when one comes back.
 */
package website.orderapp.core.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import website.orderapp.core.Order
import website.orderapp.core.OrderApp

// open the order's invoice and show the returned message, if any, in the snackbar
class OpenInvoiceSnackbar(
    private val context: Context,
    private val order: Order,
    private val snackbar: SnackbarHostState,
) {
    suspend operator fun invoke() {
        openInvoice(context, order)?.also { snackbar.showSnackbar(it) }
    }
}

/** Opens [order]'s invoice page on the site; a message to show when nothing could open it, else null. */
fun openInvoice(context: Context, order: Order): String? =
    if (openLink(context, "${OrderApp.api.baseUrl}/#/orders/${order.id}/invoice")) null
    else "Nothing on this phone could open the invoice."
