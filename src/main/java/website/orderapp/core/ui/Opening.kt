/*
 * Holds a single shared open target, consumed once through take.
 */
package website.orderapp.core.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The pending open target.
 *
 * Backed by a Compose snapshot state, so readers observe a target that
 * arrives after first composition.
 */
object Opening {
    /**
     * Any write notifies observing readers; take's own null write makes a second take return null.
     */
    var target: OpenTarget? by mutableStateOf(null)

    /** The target once, then cleared, so it isn't acted on twice. */
    fun take(): OpenTarget? = target.also { target = null }
}
