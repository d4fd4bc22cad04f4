package website.orderapp.driver

import website.orderapp.core.Order

// The orders this driver has taken and is running.
suspend fun loadMine(): List<Order> = api.get("/api/orders/deliveries?mine=true")
