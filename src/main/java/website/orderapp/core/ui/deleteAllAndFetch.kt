package website.orderapp.core.ui

import website.orderapp.core.Api
import website.orderapp.core.NotificationInbox

/**
 * DELETE /api/notifications; its response is decoded as the inbox, so no second GET is made.
 */
internal suspend fun deleteAllAndFetch(api: Api): NotificationInbox =
    api.delete<NotificationInbox>("/api/notifications")
