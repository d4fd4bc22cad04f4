/*
 * Runs standingMine inside quiet; a null can still come from standingMine's empty-reply case.
 */
package website.orderapp.driver

import website.orderapp.core.DriverStanding
import website.orderapp.core.quiet

suspend fun standing(): DriverStanding? = quiet { standingMine() }
