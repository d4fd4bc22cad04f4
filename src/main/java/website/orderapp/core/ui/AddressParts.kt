/*
 * Holds one address as separate text parts.
 */
package website.orderapp.core.ui

/** The parts of an address; [summary] joins the non-blank lines and the city. */
data class AddressParts(
    val line1: String = "",
    val line2: String = "",
    val city: String = "",
    val postalCode: String = "",
) {
    /**
     * For example, line1 "5 Oak St", a blank line2 and city "Durban" give "5 Oak St, Durban";
     * postalCode is never part of it.
     */
    val summary: String
        get() = listOf(line1, line2, city).filter { it.isNotBlank() }.joinToString(", ")
}
