/*
 * Serializable selfie payload with no defaults, so decoding needs both fields present.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class SelfieUpload(val selfie: String, val liveness: List<String>)
