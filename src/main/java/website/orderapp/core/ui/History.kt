/*
 * Holds a Compose-observable list of rows fetched page by page through the supplied fetch
 * function, launching each load in the given scope. reset and loadMore share a generation counter,
 * so a load started before the latest reset neither writes rows nor clears loading. noticeActive
 * is fed on each poll and calls reset when an id drops out.
 */
package website.orderapp.core.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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
    private var before: Set<String>? = null

    /** Discards loaded rows and reads the first page. */
    fun reset() {
        val mine = ++generation
        scope.launch {
            loading = true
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
                failed = true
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
        scope.launch {
            loading = true
            try {
                // The offset is the loaded count, so with 20 rows on screen the next request
                // starts at offset 20.
                val next = fetch(items.size)
                if (mine != generation) return@launch
                items.addAll(next.rows)
                total = next.total
                failed = false
            } catch (_: ApiException) {
                failed = true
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
        val previous = before
        // The first poll has no earlier set and never resets, and new ids alone do not count.
        // Example: {a, b} then {b, c} resets because a left.
        val left = previous != null && previous.any { it !in now }
        before = now
        if (left) reset()
    }
}
