/*
 * Serializable point holding latitude and longitude as two Double values.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
)
