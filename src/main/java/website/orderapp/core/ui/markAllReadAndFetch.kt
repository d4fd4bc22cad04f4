/*
 * Marks every notification read on the server, then returns a freshly fetched inbox, with the two
 * requests made one after the other.
 */
package website.orderapp.core.ui

import website.orderapp.core.Api
import website.orderapp.core.NotificationInbox

/**
 * POST /api/notifications/read-all, then an immediate re-fetch of the full inbox.
 * The POST response is decoded as an inbox but discarded; the re-fetched one is returned.
 */
internal suspend fun markAllReadAndFetch(api: Api): NotificationInbox {
    // The GET below starts only after this call returns.
    api.post<NotificationInbox>("/api/notifications/read-all")
    return fetchInbox(api)
}
