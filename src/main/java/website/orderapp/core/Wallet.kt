/*
 * Serializable wallet snapshot; every field has a default, so missing JSON keys still decode.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class Wallet(
    val balanceCents: Int = 0,
    val currencyCode: String = "ZAR",
    val minWithdrawalCents: Int = 0,
    val choices: List<RefundChoice> = emptyList(),
)
