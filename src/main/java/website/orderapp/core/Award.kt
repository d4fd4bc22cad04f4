package website.orderapp.core

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────
// Kartica nagrade — osvojenost in napredek (have / need).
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
