package website.orderapp.core.ui

import website.orderapp.core.NotificationItem

/** Looks up the row at an index and returns its key. */
fun BellItemKeyAt(key: (NotificationItem) -> Any, items: List<NotificationItem>): (Int) -> Any =
    { i -> key(items[i]) }
