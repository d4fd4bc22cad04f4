/*
 * Serializable selfie-check record; every field has a default, so missing keys decode as false,
 * zero or null.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class SelfieState(
    val required: Boolean = false,
    val hours: Int = 0,
    val status: String? = null,
    val takenAt: String? = null,
    val note: String? = null,
    val checked: String? = null,
    val automatic: Boolean = false,
)
