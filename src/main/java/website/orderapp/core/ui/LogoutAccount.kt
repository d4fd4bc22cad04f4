/*
 * Ends the session by delegating straight to the API client's logout.
 */
package website.orderapp.core.ui

import website.orderapp.core.Api

/**
 * Sign the current account out.
 *
 * @param api the API client holding the session.
 */
internal suspend fun logoutAccount(api: Api) {
    api.logout()
}
