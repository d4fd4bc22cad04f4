/*
 * Holds one process-wide Api built by the first init call; reading api before init throws, and
 * repeated init calls are ignored.
 */
package website.orderapp.core

import android.content.Context

/** Process-wide access to the shared [Api]. */
object OrderApp {
    lateinit var api: Api
        private set

    val ready: Boolean get() = ::api.isInitialized

    fun init(context: Context, accountType: AccountType) {
        if (ready) return
        val prefs = context.applicationContext.getSharedPreferences("orderapp_session", Context.MODE_PRIVATE)
        api = Api(prefs, accountType)
    }
}
