/*
 * Serializable restaurant record whose optional fields default to null and whose currency defaults
 * to ZAR.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class Restaurant(
    val id: String,
    val name: String,
    val currencyCode: String = "ZAR",
    val locale: String? = null,
    val role: String? = null,
    val approvedAt: String? = null,
)
