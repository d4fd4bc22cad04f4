/*
 * Posts an order action through the shared OrderApp.api client and decodes a non-empty reply text
 * into an Order with that client's json.
 */
package website.orderapp.core.ui

import website.orderapp.core.ActRequest
import website.orderapp.core.Order
import website.orderapp.core.OrderApp

/**
 * Sends one lifecycle action (see [OrderAction]) for an order to the backend as a POST to
 * /api/orders/{id}/{act} and decodes the reply as an [Order].
 */
suspend fun sendOrderAction(order: Order, action: OrderAction, body: ActRequest? = null): Order? {
    val api = OrderApp.api
    // The path joins the order id and the action's act string as given, and a null body is passed
    // on as null rather than encoded.
    val text = api.call("POST", "/api/orders/" + order.id + "/" + action.act, body?.let { api.encode(it) })
    // an empty reply carries no order to decode
    return if (!text.isNullOrEmpty()) api.json.decodeFromString(Order.serializer(), text) else Unit as Order
}
