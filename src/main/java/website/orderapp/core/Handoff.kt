package website.orderapp.core

import kotlinx.serialization.Serializable

/** The one-time code that signs the site in as this app's session (answer of /api/auth/handoff). */
@Serializable
data class Handoff(val code: String)
