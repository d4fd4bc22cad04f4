@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package website.orderapp.driver

import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * The composition's dispatcher under test: on the main thread a coroutine goes on at once; one that
 * resumes elsewhere (on an IO worker, after a server call) waits in the test clock's queue and goes
 * on on the main thread at the next frame or wait for idle, as on a phone.
 */
class MainThreadDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val queue = StandardTestDispatcher(scheduler)

    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) = queue.dispatch(context, block)
}
