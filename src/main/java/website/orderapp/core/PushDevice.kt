/*
 * Serializable record pairing a push token with the platform and app it belongs to.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class PushDevice(
    val platform: String,
    val token: String,
    val app: String,
)
