package website.orderapp.core.ui

import kotlinx.serialization.Serializable

/** An issue report: its category and description. */
@Serializable
data class IssueRequest(val category: String, val description: String)
