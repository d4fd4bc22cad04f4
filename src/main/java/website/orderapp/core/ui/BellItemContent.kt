/*
 * Renders one bell notification row and wires its open and delete actions to the server. Opening
 * closes the bell, posts a read mark in the background and records the row's target for the
 * opener; the server's reply updates the unread count. Deleting goes through the shared load
 * callback, which receives the inbox, unread and problem states plus the request that yields the
 * new inbox.
 */
package website.orderapp.core.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import website.orderapp.core.Api
import website.orderapp.core.NotificationInbox
import website.orderapp.core.NotificationItem

@Composable
fun LazyItemScope.BellItemContent(
    items: List<NotificationItem>,
    index: Int,
    scope: CoroutineScope,
    api: Api,
    open: MutableState<Boolean>,
    unread: MutableIntState,
    inbox: MutableState<NotificationInbox?>,
    problem: MutableState<String?>,
    // Bell's shared loader for inbox updates.
    load: suspend (MutableState<NotificationInbox?>, MutableIntState, MutableState<String?>, suspend () -> NotificationInbox) -> Unit,
) {
    val n = items[index]
    // Remembered per scope, api and row, so recomposition reuses the same handler.
    val onOpen: () -> Unit = remember(scope, api, n) {
        {
            open.value = false
            scope.launch {
                runCatching {
                    // The reply body is decoded as the updated inbox; a failed call or decode
                    // skips onSuccess, leaving the unread count unchanged.
                    val text = api.call("POST", "/api/notifications/${n.id}/read", null)
                    if (!text.isNullOrEmpty()) {
                        api.json.decodeFromString<NotificationInbox>(text)
                    } else {
                        Unit as NotificationInbox
                    }
                }.onSuccess { unread.intValue = it.unread }
            }
            // Hand the notification's target to the opener.
            Opening.target = OpenTarget(n.orderId, n.parcelId, n.kind, n.rideId)
        }
    }
    val onDelete: () -> Unit = remember(scope, api, n) {
        {
            scope.launch {
                // The request is passed as a block, so load runs it and receives the inbox it
                // returns.
                load(inbox, unread, problem) {
                    val text = api.call("DELETE", "/api/notifications/${n.id}", null)
                    if (!text.isNullOrEmpty()) {
                        api.json.decodeFromString<NotificationInbox>(text)
                    } else {
                        Unit as NotificationInbox
                    }
                }
            }
        }
    }
    NotificationRow(n, onOpen, onDelete)
}
