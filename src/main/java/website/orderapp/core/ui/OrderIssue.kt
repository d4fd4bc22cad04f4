package website.orderapp.core.ui

import kotlinx.serialization.Serializable

/**
 * A problem raised on an order. A new issue starts with the OPEN status.
 */
@Serializable
data class OrderIssue(
    val id: String,
    val category: String = "",
    val description: String = "",
    val status: String = "OPEN",
    val resolution: String? = null,
    val createdAt: String? = null,
)
