/*
 * Names the two sides of a ride: rider and driver.
 */
package website.orderapp.core.ui

enum class RideParty { RIDER, DRIVER }
