/*
 * A kotlinx-serializable data record of six optional string fields.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys absent from input decode as null.
 */
@Serializable
data class SafeDrop(
    val requestedAt: String? = null,
    val requestNote: String? = null,
    val allowedAt: String? = null,
    val reason: String? = null,
    val photoAt: String? = null,
    val note: String? = null,
)
