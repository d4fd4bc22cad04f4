/*
 * Serializable payload with one required destination string; decoding fails if it is absent.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class ChooseRefund(
    val destination: String,
)
