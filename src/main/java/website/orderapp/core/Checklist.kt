package website.orderapp.core

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────
// Checklist za vozilo — preostale postavke in pripravljenost
// ─────────────────────────────────────────────────────────────
@Serializable
data class Checklist(
    val vehicleType: String? = null,
    val remaining: Int = 0,
    val ready: Boolean = true,
    val work: List<String> = listOf("DELIVERY"),
    val items: List<ChecklistItem> = emptyList(),
)
