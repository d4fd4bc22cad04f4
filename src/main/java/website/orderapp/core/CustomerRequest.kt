/*
 * Customer phone and address data for kotlinx serialization; only addressLine1 cannot be null.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class CustomerRequest(
    val phone: String?,
    val addressLine1: String,
    val addressLine2: String?,
    val city: String?,
    val postalCode: String?
)
