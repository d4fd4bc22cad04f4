/*
 * Fetches available orders, appending all to the path as given ("" requests
 * /api/orders/available); a null or empty reply gives an empty list.
 */
package website.orderapp.driver

import kotlinx.serialization.builtins.ListSerializer
import website.orderapp.core.Order

suspend fun waitingOrders(all: String): List<Order> {
    val s: String? = api.call("GET", "/api/orders/available" + all, null)
    if (s.isNullOrEmpty()) return emptyList()
    return api.json.decodeFromString(ListSerializer(Order.serializer()), s)
}
