/*
 * Posts a parcel action through the shared OrderApp.api client, following the same steps as the
 * order action, and decodes a non-empty reply into a Parcel.
 */
package website.orderapp.core.ui

import website.orderapp.core.ActRequest
import website.orderapp.core.OrderApp
import website.orderapp.core.Parcel

/**
 * Sends one parcel lifecycle action (see [OrderAction]) to the backend as a POST to
 * /api/parcels/{id}/{act} and decodes the reply as a [Parcel].
 */
suspend fun sendParcelAction(
    parcel: Parcel,
    action: OrderAction,
    body: ActRequest? = null,
): Parcel? {
    val api = OrderApp.api
    // The same OrderAction enum supplies the act path segment for parcels, and the body is encoded
    // only when one is given.
    val text = api.call("POST", "/api/parcels/" + parcel.id + "/" + action.act, body?.let { api.encode(it) })
    // an empty reply carries no parcel to decode
    return if (!text.isNullOrEmpty()) api.json.decodeFromString(Parcel.serializer(), text) else Unit as Parcel
}
