/*
 * Holds notification items with an unread count stored separately, not computed from them.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so decoding can omit either one.
 */
@Serializable
data class NotificationInbox(
    val unread: Int = 0,
    val items: List<NotificationItem> = emptyList()
)
