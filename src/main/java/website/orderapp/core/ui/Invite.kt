/*
 * Builds the referral join link and invitation text from an inviter's code, and records a code
 * that arrives through an opened join link. Every entry point runs the code through clean first,
 * so link, message and from all see the same uppercase letters-and-digits form. The arrived code
 * is held in Compose state, so composables that read it recompose when from sets it.
 */
package website.orderapp.core.ui

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import website.orderapp.core.AccountType
import website.orderapp.core.OrderApp

/**
 * The referral link and its message. The link points at the join page,
 * carrying the inviter's code in `?ref=` when there is one.
 */
object Invite {
    const val PAGE = "https://restaurant-invites.example/join/"

    /** Clean a referral code: capitals and digits only, at most 12, null when nothing is left. */
    fun clean(code: String?): String? = code
        ?.uppercase()
        ?.filter { it in 'A'..'Z' || it in '0'..'9' }
        ?.take(12)
        ?.takeIf { it.isNotEmpty() }

    /** The join link, carrying the inviter's code when there is one. */
    fun link(code: String?): String {
        // Example: " ab-12 " cleans to "AB12" and gives PAGE?ref=AB12. A code with no letters or
        // digits gives the bare PAGE.
        val clean = clean(code) ?: return PAGE
        return "$PAGE?ref=$clean"
    }

    /** The invitation message. */
    fun message(code: String?): String {
        val clean = clean(code)
        // message passes the raw code to link, which cleans it again, so the note and the link
        // always carry the same code.
        val codeNote = if (clean != null) " (my code $clean is filled in for you)" else ""
        return "List your restaurant on OrderApp - one commission rate for " +
            "everyone, your own prices, no exclusivity. Get the OrderApp " +
            "Restaurant app and sign up here$codeNote: ${link(code)}"
    }

    /** The inviter's code that arrived through an opened join link. */
    private val arrivedState = mutableStateOf<String?>(null)
    var arrived: String?
        get() = arrivedState.value
        set(value) {
            arrivedState.value = value
        }

    /**
     * Read an invite code out of an opened join link and record it as the
     * inviter. Only restaurant accounts take part.
     */
    fun from(intent: Intent?, accountType: AccountType) {
        if (accountType != AccountType.RESTAURANT) return
        val data = intent?.data ?: return
        val host = data.host ?: return
        // The host must end with the invite domain and the path must start with /join. Any other
        // link leaves both the server and arrived untouched.
        if (!host.endsWith("restaurant-invites.example") || data.path?.startsWith("/join") != true) return
        // A missing ref, or one that cleans to nothing, stops here. The server call and the state
        // change happen only for a usable code.
        val code = clean(data.getQueryParameter("ref")) ?: return
        OrderApp.api.invitedBy = code
        arrived = code
        intent.data = null // so the same link is not read again
    }
}
