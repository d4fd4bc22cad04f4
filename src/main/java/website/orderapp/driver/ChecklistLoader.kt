package website.orderapp.driver

import website.orderapp.core.Checklist
import website.orderapp.core.quiet

// The driver's checklist (vehicle, documents, kinds of work); null when the request fails.
suspend fun loadChecklist() = quiet { api.get<Checklist>("/api/driver/checklist") }
