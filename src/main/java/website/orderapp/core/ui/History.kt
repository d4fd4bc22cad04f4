/*
 * Holds a Compose-observable list of rows fetched page by page through the supplied fetch
 * function, launching each load in the given scope. reset and loadMore share a generation counter,
 * so a load started before the latest reset neither writes rows nor clears loading. noticeActive
 * is fed on each poll and calls reset when an id drops out.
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import website.orderapp.core.ApiException
import website.orderapp.core.Page

/**
 * Paged history for a trip list: keeps what has loaded so far and reads the next page only when
 * asked. The list starts over from the first page when an id leaves the active set; an API error
 * keeps the rows already on screen and is reported through [failed] rather than thrown.
 */
class History<T>(
    private val scope: CoroutineScope,
    private val fetch: suspend (offset: Int) -> Page<T>,
) {
    val items = mutableStateListOf<T>()
    var total by mutableIntStateOf(0)
        private set

    /** A page is in flight; [loadMore] does nothing meanwhile. */
    var loading by mutableStateOf(false)
        private set

    /** The last fetch failed and no newer page has succeeded since. */
    var failed by mutableStateOf(false)
        private set

    /**
     * Example: 40 rows loaded of a total of 45 gives true. Before the first page arrives, total is
     * 0, so it is false.
     */
    val hasMore: Boolean get() = items.size < total

    private var generation = 0

    /** Active ids as of the last poll. */
    private var lastActive: Set<String>? = null

    /** Discards loaded rows and reads the first page. */
    fun reset() {
        val mine = ++generation
        loading = true
        scope.launch {
            try {
                val first = fetch(0)
                // If reset runs again while this fetch is out, say generation moves from 1 to 2,
                // this older page is dropped.
                if (mine != generation) return@launch
                items.clear()
                items.addAll(first.rows)
                total = first.total
                failed = false
            } catch (_: ApiException) {
                if (mine == generation) failed = true
            } finally {
                if (mine == generation) loading = false
            }
        }
    }

    /** Reads the page after the last one loaded. A no-op once everything is in, or mid-load. */
    fun loadMore() {
        // Keeps only one page in flight at a time.
        if (loading || !hasMore) return
        val mine = generation
        loading = true
        scope.launch {
            try {
                // The offset is the loaded count, so with 20 rows on screen the next request
                // starts at offset 20.
                val next = fetch(items.size)
                if (mine != generation) return@launch
                items.addAll(next.rows)
                total = next.total
                failed = false
            } catch (_: ApiException) {
                if (mine == generation) failed = true
            } finally {
                if (mine == generation) loading = false
            }
        }
    }

    /**
     * Feeds the ids active on this poll. When any id has left since the last one, the list starts
     * over from the first page; otherwise the loaded rows stay as they are.
     */
    fun noticeActive(ids: Collection<String>) {
        val now = ids.toSet()
        val previous = lastActive
        // The first poll has no earlier set and never resets, and new ids alone do not count.
        // Example: {a, b} then {b, c} resets because a left.
        val left = previous != null && previous.any { it !in now }
        lastActive = now
        if (left) reset()
    }
}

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
