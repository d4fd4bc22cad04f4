/*
 * Serializable signup payload: name, email, password and side, plus the optional fields each side
 * uses (sent as null when unused).
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val name: String,
    val email: String,
    val password: String,
    val accountType: AccountType,
    val phone: String? = null,
    val addressLine1: String? = null,
    val addressLine2: String? = null,
    val city: String? = null,
    val postcode: String? = null,
    val vehicle: String? = null,
    val affiliateCode: String? = null,
    val pitch: String? = null,
)
