package website.orderapp.core

import kotlinx.serialization.Serializable

// ── Menu Copy ──────────────────────────────────────────────────────────

@Serializable
data class MenuCopyResult(
    val sourceName: String = "",
    val targetName: String = "",
    val categoriesAdded: Int = 0,
    val itemsAdded: Int = 0,
    val itemsSkipped: Int = 0,
    val photosCopied: Int = 0,
    val preview: Boolean = false
)
