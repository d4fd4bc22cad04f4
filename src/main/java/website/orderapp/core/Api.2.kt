package website.orderapp.core

/** Best-effort: run a backend call and treat any API failure as "no data". */
internal suspend fun <T> quiet(block: suspend () -> T?): T? =
    try { block() } catch (_: ApiException) { null }

/** Run a backend call, returning null on success or the exception's message on failure. */
internal suspend fun attempt(block: suspend () -> Unit): String? =
    try { block(); null } catch (e: ApiException) { e.message }
