package website.orderapp.core.ui

import website.orderapp.core.Api
import website.orderapp.core.NotificationInbox

/**
 * GET /api/notifications, decoded into the inbox.
 */
internal suspend fun fetchInbox(api: Api): NotificationInbox =
    api.get<NotificationInbox>("/api/notifications")
