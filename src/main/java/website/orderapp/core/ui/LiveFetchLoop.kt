/*
 * Runs a fetch repeatedly and writes its result, any API error message and the end of loading into
 * caller-owned Compose state, so the screen recomposes on each pass.
 */
package website.orderapp.core.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

import website.orderapp.core.ApiException

/**
 * The poll loop: fetch, publish into the supplied state holders, then sleep
 * [intervalMs] and repeat. With an [intervalMs] of zero or less it fetches
 * once and returns.
 *
 * [fetch] is re-read each iteration, so a switched fetch is picked up.
 */
internal suspend fun liveFetchLoop(
    intervalMs: Long,
    fetch: State<suspend () -> Any?>,
    data: MutableState<Any?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    while (true) {
        try {
            data.value = fetch.value()
            error.value = null
        } catch (e: ApiException) {
            // Keep the previous data on screen; only the error changes.
            error.value = e.message
        }
        // Cleared after the first pass whether it succeeded or failed, and never set back to true
        // here.
        loading.value = false
        if (intervalMs <= 0L) return
        delay(intervalMs)
    }
}
