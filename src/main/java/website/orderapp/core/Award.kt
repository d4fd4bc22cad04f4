package website.orderapp.core

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────
// An award card: whether it is earned, and the progress (have / need).
// ─────────────────────────────────────────────────────────────
@Serializable
data class Award(
    val code: String = "",
    val family: String = "",
    val title: String = "",
    val earned: Boolean = false,
    val have: Int = 0,
    val need: Int = 0,
)
