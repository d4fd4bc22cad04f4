/*
 * Serializable checklist entry whose fields all have defaults, so absent keys still decode.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistItem(
    val code: String = "",
    val label: String = "",
    val status: String = "",
    val expiresInDays: Int? = null,
)
