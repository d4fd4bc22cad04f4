/*
 * Adapts a per-row content-type function to an index-based lookup over items.
 */
package website.orderapp.core.ui

import website.orderapp.core.NotificationItem

fun BellItemContentTypeAt(contentType: (NotificationItem) -> Any?, items: List<NotificationItem>): (Int) -> Any? =
    { i -> contentType(items[i]) }
