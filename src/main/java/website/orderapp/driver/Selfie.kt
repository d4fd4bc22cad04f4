/*
 * Runs selfieMine inside quiet; a null can still come from selfieMine's empty-reply case.
 */
package website.orderapp.driver

import website.orderapp.core.SelfieState
import website.orderapp.core.quiet

suspend fun selfie(): SelfieState? = quiet { selfieMine() }
