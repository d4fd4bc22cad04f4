package website.orderapp.core.ui

import website.orderapp.core.NotificationItem

/** Maps every notification row to null. */
val BellItemNullContentType: (NotificationItem) -> Nothing? = { null }
