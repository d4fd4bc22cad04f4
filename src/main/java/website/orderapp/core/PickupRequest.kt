/*
 * Serializable request carrying one distance, km, which may be null.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class PickupRequest(val km: Double?)
