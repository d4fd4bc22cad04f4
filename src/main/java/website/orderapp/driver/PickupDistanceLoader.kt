package website.orderapp.driver

import website.orderapp.core.PickupDistance
import website.orderapp.core.quiet

// The driver's pickup distance; null when the request fails.
suspend fun loadPickupDistance() = quiet { api.get<PickupDistance>("/api/profile/pickup-distance") }
