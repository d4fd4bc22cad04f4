/*
 * Holds screens in a snapshot list, so composables reading current recompose after push, back or
 * reset.
 */
package website.orderapp.core.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Minimal backstack. The top of the stack is the current screen; back never
 *  pops the root. */
class Navigator<S : Any>(root: S) {
    private val stack: SnapshotStateList<S> = mutableStateListOf<S>(root)

    val current: S get() = stack.last()
    val canGoBack: Boolean get() = stack.size > 1

    fun push(screen: S) { stack.add(screen) }
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    /**
     * Re-adding after clear keeps the stack non-empty, which last() in current relies on.
     */
    fun reset(screen: S) { stack.clear(); stack.add(screen) }
}
