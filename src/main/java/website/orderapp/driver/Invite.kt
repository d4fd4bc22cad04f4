/*
 * Fetches the affiliate record once, reduces it to an AffiliateSide or null, and picks one of two
 * InviteRestaurantCard variants from that. The state starts as null, so the fallback card shows
 * until the load produces a code. A response without "me.code", or a null result from quiet, keeps
 * the fallback card.
 */
package website.orderapp.driver

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sell
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import website.orderapp.core.OrderApp
import website.orderapp.core.quiet
import website.orderapp.core.ui.GhostButton
import website.orderapp.core.ui.InviteRestaurantCard
import website.orderapp.core.ui.openLink

/**
 * "Invite a restaurant". Loads /api/affiliate; when the user has an affiliate code it goes with
 * the shared link, otherwise the card falls back to the become-an-affiliate wording.
 */
@Composable fun InviteCard() {
    val api = OrderApp.api
    val ctx = LocalContext.current
    // remember keeps the loaded value across recompositions; null means no affiliate code is
    // known.
    val side = remember { mutableStateOf<AffiliateSide?>(null) }
    // Keyed on Unit, the load runs once when the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        side.value = quiet {
            val body = api.call("GET", "/api/affiliate", null)
            // An empty or missing body has nothing to decode.
            if (!body.isNullOrEmpty()) api.json.decodeFromString(JsonElement.serializer(), body) else null
        }?.jsonObject?.let {
            val me = it["me"] as? JsonObject
            val code = me?.get("code")?.jsonPrimitive?.contentOrNull
            // Only a present "me.code" yields a side; status, shareBp and months only shape the
            // text, and a missing or non-integer number reads as 0.
            if (code == null) null else AffiliateSide(
                code = code,
                approved = me["status"]?.jsonPrimitive?.content == "APPROVED",
                shareBp = it["shareBp"]?.jsonPrimitive?.intOrNull ?: 0,
                months = it["months"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }
    }
    val s = side.value
    if (s != null) {
        InviteRestaurantCard(
            code = s.code,
            explanation = "Send the OrderApp Restaurant app to a restaurant owner. Your affiliate code ${s.code} " +
                "goes with the link, so it is already filled in when they sign up - and you earn " +
                "${s.shareBp / 100.0}% of the commission on that restaurant's orders " +
                "for ${s.months} months" + if (s.approved) "." else " once you are approved as an affiliate.",
        )
    } else {
        InviteRestaurantCard(
            code = null,
            explanation = "Send the OrderApp Restaurant app to a restaurant owner - more restaurants nearby " +
                "means more deliveries. Want to earn from the restaurants you bring in? Become an " +
                "affiliate: your own code then goes with the link.",
        ) {
            // Opens the profile page on the API's base URL, outside the app.
            GhostButton("Become an affiliate", Icons.Filled.Sell) { openLink(ctx, api.baseUrl + "/#/profile") }
        }
    }
}
