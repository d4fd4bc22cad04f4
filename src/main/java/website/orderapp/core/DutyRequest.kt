/*
 * Serializable request body holding one availability flag.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * With no default, decoding fails when the available field is missing.
 */
@Serializable
data class DutyRequest(val available: Boolean)
