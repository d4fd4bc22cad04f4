/*
 * Compose helpers that tie a paged History to a fetch function and render it as a LazyColumn
 * section. rememberHistory keeps one History per set of keys and loads its head page. historyItems
 * only reads History state (total, items, hasMore, failed, loading) and calls loadMore, both from
 * the footer's effect and from its button.
 */
package website.orderapp.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import website.orderapp.core.Page

/**
 * Build + load a [History] for [fetch] (suspend, called with the page `offset`). Recreated and
 * reset whenever any of [keys] change.
 */
@Composable
fun <T> rememberHistory(vararg keys: Any?, fetch: suspend (offset: Int) -> Page<T>): History<T> {
    val scope = rememberCoroutineScope()
    // Because History is built once per keys, this lets it call the newest fetch lambda without
    // being rebuilt when only the lambda changes.
    val currentFetch by rememberUpdatedState(fetch)
    // The lambda reads currentFetch at call time, not when History is built.
    val history = remember(*keys) { History<T>(scope) { offset -> currentFetch(offset) } }
    // Load the head page whenever a new History is created.
    LaunchedEffect(history) { history.reset() }
    return history
}

/**
 * Emit a History section into a LazyColumn: a count section title, the loaded rows, then
 * an inline footer holding the "X of Y shown" count and the explicit "Load more" GhostButton
 * (hidden when the collection is fully loaded). Renders nothing while the total is zero.
 */
fun <T> LazyListScope.historyItems(
    history: History<T>,
    title: String,
    key: (T) -> Any,
    item: @Composable (T) -> Unit,
) {
    // With a zero total, no title, rows or footer are emitted.
    if (history.total == 0) return
    item(key = "history-title") { SectionTitle(title, count = history.total) }
    val rows = history.items
    // The prefix keeps row keys apart from the title and footer keys, and key must give each row a
    // distinct value.
    items(rows, key = { "history-${key(it)}" }) { row -> item(row) }
    item(key = "history-foot") {
        // While more rows remain and the last load didn't fail, every change in the loaded count
        // triggers the next page load.
        if (history.hasMore && !history.failed) {
            // The footer is composed lazily, so this runs once it scrolls into view. Each page
            // that grows the size (for example from 20 to 40) restarts the effect, while a load
            // that adds nothing does not.
            LaunchedEffect(history.items.size) { history.loadMore() }
        }
        // Manual "Load more" button for the next page.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For example, "40 of 95 shown" while paging and "All 95 shown" once loaded.
            val label = if (history.hasMore) "${history.items.size} of ${history.total}"
            else "All ${history.total}"
            Text("$label shown", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (history.hasMore) {
                // Disabled while loading, so a tap cannot start a second load.
                GhostButton(
                    if (history.loading) "Loading…" else "Load more",
                    Icons.Filled.Add,
                    enabled = !history.loading,
                    onClick = history::loadMore,
                )
            }
        }
    }
}
