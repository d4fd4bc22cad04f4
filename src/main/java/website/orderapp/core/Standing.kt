package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * The account standing: when and why the account was deactivated, and whether and until when an
 * appeal can be made. Every field is optional/defaulted, so an absent field never fails decoding.
 */
@Serializable
data class Standing(
    val deactivatedAt: String? = null,
    val reason: String? = null,
    val appealBy: String? = null,
    val canAppeal: Boolean = false,
    val appeal: AppealView? = null,
)
