/*
 * Serializable request body holding a tip as whole cents.
 */
package website.orderapp.core.ui

import kotlinx.serialization.Serializable

@Serializable data class TipRequest(val tipCents: Int)
