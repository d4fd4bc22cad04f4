/*
 * Part of the server replacement: the driver shop. GET answers the products, the driver's balance
 * and shop orders; POST orders a product, checking and updating the stock and (paid from the
 * balance) the balance, and answers the shop as it now stands.
 */
package stubs

import java.time.Instant
import website.orderapp.driver.DriverShop
import website.orderapp.driver.ShopOrder
import website.orderapp.driver.ShopOrderRequest
import website.orderapp.driver.ShopProduct

fun StubServer.shopRoutes() {
    val depot = "Collect at the depot, 12 Long Street, weekdays 9:00-17:00."
    val products = mutableListOf(
        ShopProduct("sp1", "Delivery bag", "Insulated backpack that keeps food hot.", 45000, 5, depot, true),
        ShopProduct("sp2", "Rain jacket", "Waterproof, with reflective strips.", 32000, 3, depot, true),
        ShopProduct("sp3", "Phone mount", "Handlebar mount for most phones.", 12000, 10, depot, false),
    )
    world.byId("d1")!!.part { DriverState() }.shopBalanceCents = 20000

    fun shopOf(d: DriverState) = DriverShop(products.toList(), d.shopBalanceCents, d.shopOrders.toList())

    route("GET", "/api/driver/shop") { ok(shopOf(it.user.part { DriverState() })) }

    route("POST", "/api/driver/shop/orders") { call ->
        val r = call.body<ShopOrderRequest>()
        val d = call.user.part { DriverState() }
        val i = products.indexOfFirst { it.id == r.productId }
        if (i < 0) throw Fail(404, "not_found", "That product is not in the shop.")
        val p = products[i]
        if (r.quantity < 1) throw Fail(400, "bad_quantity", "Order at least one.")
        if (p.stock != null && r.quantity > p.stock) throw Fail(409, "out_of_stock", "Only ${p.stock} ${p.name} left in stock.")
        val total = p.priceCents * r.quantity
        when (r.payment) {
            "CASH" -> {}
            "BALANCE" -> if (total > d.shopBalanceCents) throw Fail(409, "balance_short", "Your balance does not cover this order.")
            else -> throw Fail(400, "bad_payment", "Pay cash on collection or from your balance.")
        }
        if (r.payment == "BALANCE") d.shopBalanceCents -= total
        products[i] = p.copy(stock = p.stock?.minus(r.quantity))
        d.shopOrders.add(0, ShopOrder(world.id("so"), p.name, r.quantity, total, r.payment, "ORDERED", p.collectionNote, Instant.now().toString(), r.currencyCode))
        ok(shopOf(d))
    }
}
