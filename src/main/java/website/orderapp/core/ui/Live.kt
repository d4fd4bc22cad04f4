/*
 * A polled resource for Compose: rememberLive runs liveFetchLoop for its keys and hands back a Live
 * snapshot; LiveContent shows a spinner, the error with a retry, or the content.
 */
package website.orderapp.core.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A live resource state: loaded data, or a spinner, or an error — with a
 *  reload action. */
class Live<T>(val data: T?, val error: String?, val loading: Boolean, val reload: () -> Unit)

/**
 * Fetch with [fetch] now and every [everyMs] after (once only when zero). Starts over, empty,
 * whenever any of [keys] change; reload fetches again at once, keeping what is shown meanwhile.
 */
@Composable
fun <T> rememberLive(vararg keys: Any?, everyMs: Long = 15_000L, fetch: suspend () -> T): Live<T> {
    // The loop reads the newest lambda on each pass, so a recomposition never restarts it.
    val current = rememberUpdatedState(fetch)
    val data = remember(*keys) { mutableStateOf<Any?>(null) }
    val error = remember(*keys) { mutableStateOf<String?>(null) }
    val loading = remember(*keys) { mutableStateOf(true) }
    val round = remember(*keys) { mutableIntStateOf(0) }
    LaunchedEffect(*keys, round.intValue) { liveFetchLoop(everyMs, current, data, error, loading) }
    @Suppress("UNCHECKED_CAST")
    return Live(data.value as T?, error.value, loading.value) { round.intValue++ }
}

/** The first load's spinner, an error with a retry when nothing has loaded, or [content] (under any newer error). */
@Composable
fun <T> LiveContent(live: Live<T>, content: @Composable (T) -> Unit) {
    val data = live.data
    when {
        data != null -> {
            ErrorBanner(live.error)
            content(data)
        }
        live.loading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        else -> EmptyState(live.error ?: "Nothing to show") {
            GhostButton("Try again", Icons.Filled.Refresh, onClick = live.reload)
        }
    }
}
