package website.orderapp.core

import kotlinx.serialization.Serializable

/** Serializable answer of GET /api/profile: the driver section, when the account has one. */
@Serializable
data class ProfileView(val driver: DriverProfile? = null)
