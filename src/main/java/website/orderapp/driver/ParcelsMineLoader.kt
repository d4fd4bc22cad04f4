package website.orderapp.driver

import website.orderapp.core.Parcel
import website.orderapp.core.quiet

// The parcels this driver is carrying; an empty list when the request fails.
suspend fun loadParcelsMine() =
    quiet { api.get<List<Parcel>>("/api/parcels/carrying") } ?: emptyList<Parcel>()
