package website.orderapp.driver

import kotlinx.serialization.Serializable

/** One shop order row. */
@Serializable
data class ShopOrder(
  val id: String,
  val productName: String = "",
  val quantity: Int = 1,
  val totalCents: Int = 0,
  val payment: String = "CASH",
  val status: String = "ORDERED",
  val collectionNote: String? = null,
  val createdAt: String? = null,
  val currencyCode: String? = null,
)
