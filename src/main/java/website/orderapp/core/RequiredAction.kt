/*
 * Serializable record of a required action; defaults let decoding succeed when fields are absent.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class RequiredAction(val code: String = "", val title: String = "", val detail: String = "")
