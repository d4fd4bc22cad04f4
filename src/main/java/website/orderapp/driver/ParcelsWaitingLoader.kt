package website.orderapp.driver

import website.orderapp.core.Parcel
import website.orderapp.core.quiet

// Parcels waiting for pickup. "all" is appended to the path as given;
// an empty list when the request fails.
suspend fun loadParcelsWaiting(all: String) =
    quiet { api.get<List<Parcel>>("/api/parcels/available" + all) } ?: emptyList<Parcel>()
