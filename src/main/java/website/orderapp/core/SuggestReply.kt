/*
 * Serializable reply with a source and suggestions, both defaulting to empty.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class SuggestReply(
    val source: String = "",
    val suggestions: List<Suggestion> = emptyList(),
)
