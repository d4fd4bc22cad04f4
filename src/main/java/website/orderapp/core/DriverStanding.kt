package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Driver standing: an optional hold, stats, and the list of required actions.
 */
@Serializable
data class DriverStanding(
    val hold: DriverHold? = null,
    val stats: DriverStats? = null,
    val satisfactionPercent: Int? = null,
    val vehicleRegistration: String? = null,
    val safetyCheckedAt: String? = null,
    val actions: List<RequiredAction> = emptyList(),
)
