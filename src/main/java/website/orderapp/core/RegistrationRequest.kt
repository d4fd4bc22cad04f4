/*
 * A kotlinx-serializable request holding one nullable registration string field.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable data class RegistrationRequest(val registration: String?)
