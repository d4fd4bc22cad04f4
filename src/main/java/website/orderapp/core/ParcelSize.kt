/*
 * Serializable parcel-size option; hint, fee and vehicles default, so decoding succeeds without
 * them.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class ParcelSize(
    val code: String,
    val label: String,
    val hint: String = "",
    val feeCents: Int = 0,
    val vehicles: List<String> = emptyList(),
)
