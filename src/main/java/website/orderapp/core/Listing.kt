package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Holds one listing as a kotlinx-serializable record. Every property except id and name has a
 * default, so input that lacks them still decodes, with the fee in whole cents and orderTypes
 * falling back to DELIVERY.
 */
@Serializable
public data class Listing(
    val id: String,
    val name: String,
    val address: String? = null,
    val phone: String? = null,
    val deliveryFeeCents: Int = 0,
    val currencyCode: String = "ZAR",
    val locale: String? = null,
    val timeZone: String? = null,
    val state: OpenState? = null,
    val distanceKm: Double = 0.0,
    val orderTypes: List<String> = listOf("DELIVERY"),
    val logoImageId: String? = null,
    val bannerImageId: String? = null,
    val foodTypes: List<String> = emptyList(),
    val inStorePrices: Boolean = false,
)
