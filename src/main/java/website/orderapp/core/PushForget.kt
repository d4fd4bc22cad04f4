/*
 * Serializable payload that carries a single push token and nothing else.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class PushForget(val token: String)
