/*
 * Bundles a code, approval flag, shareBp and month count into one value type, read by InviteCard.
 */
package website.orderapp.driver

internal data class AffiliateSide(val code: String, val approved: Boolean, val shareBp: Int, val months: Int)
