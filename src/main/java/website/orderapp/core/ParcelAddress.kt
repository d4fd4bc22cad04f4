package website.orderapp.core

import kotlinx.serialization.Serializable

/** A structured delivery address. */
@Serializable
data class ParcelAddress(
    val addressLine1: String,
    val addressLine2: String? = null,
    val city: String? = null,
    val postalCode: String? = null,
)
