package website.orderapp.driver

import website.orderapp.core.Praise
import website.orderapp.core.quiet

// Praise stats of the logged-in driver; null when the request fails.
suspend fun loadPraise() = quiet { api.get<Praise>("/api/driver/praise") }
