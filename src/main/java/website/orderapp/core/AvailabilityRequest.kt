/*
 * Serializable payload carrying an availability flag and a version; both fields are required.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable data class AvailabilityRequest(val available: Boolean, val version: Int)
