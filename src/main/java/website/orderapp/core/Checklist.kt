package website.orderapp.core

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────
// The vehicle checklist: items remaining, and readiness
// ─────────────────────────────────────────────────────────────
@Serializable
data class Checklist(
    val vehicleType: String? = null,
    val remaining: Int = 0,
    val ready: Boolean = true,
    val work: List<String> = listOf("DELIVERY"),
    val items: List<ChecklistItem> = emptyList(),
)
