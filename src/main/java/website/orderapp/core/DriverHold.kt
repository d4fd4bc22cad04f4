/*
 * Serializable record of a hold, with an optional since value.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept input that omits either field.
 */
@Serializable
data class DriverHold(
    val reason: String = "",
    val since: String? = null,
)
