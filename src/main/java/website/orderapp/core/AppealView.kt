/*
 * Serializable appeal record; fields absent from the data decode as null, and status as OPEN.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class AppealView(
    val status: String = "OPEN",
    val message: String? = null,
    val decisionNote: String? = null,
    val createdAt: String? = null,
    val decidedAt: String? = null,
)
