/*
 * Bundles a code, approval flag, shareBp and month count into one value type visible only in this
 * file.
 */
package website.orderapp.driver

private data class AffiliateSide(val code: String, val approved: Boolean, val shareBp: Int, val months: Int)
