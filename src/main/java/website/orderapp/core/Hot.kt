/*
 * Holds a location, radius, time window, job counts and places, all serializable with
 * kotlinx.serialization.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys; minutes falls back to 90, the
 * rest to zero, false or empty.
 */
@Serializable
data class Hot(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val live: Boolean = false,
    val radiusKm: Double = 0.0,
    val minutes: Int = 90,
    val recentJobs: Int = 0,
    val usualJobs: Int = 0,
    val places: List<HotPlace> = emptyList(),
)
