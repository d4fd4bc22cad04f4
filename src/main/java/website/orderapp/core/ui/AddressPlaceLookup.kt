/*
 * Turns one picked address suggestion into a full place with a GET request, then hands that place
 * and all the shared Compose state holders to fillFromPlace. Every piece of state comes in through the
 * constructor and the suggestion is fixed, so one instance serves one suggestion. lookup suspends,
 * so it must be called from a coroutine.
 */
package website.orderapp.core.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.decodeFromString
import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.Place
import website.orderapp.core.Suggestion

internal class AddressPlaceLookup(
    private val api: Api,
    private val suggestion: Suggestion,
    private val session: MutableState<String>,
    private val onChange: (AddressParts) -> Unit,
    private val pickedLine2: MutableState<String>,
    private val unit: MutableState<String>,
    private val query: MutableState<String>,
    private val settled: MutableState<String>,
    private val suggestions: MutableState<List<Suggestion>>,
    private val note: MutableState<String?>,
) {
    suspend fun lookup() {
        // Resolves the picked suggestion into a place; API errors end up in the note.
        try {
            val path = "/api/address/place?id=${urlEncode(suggestion.id)}&session=${session.value}"
            // No request body is sent with the GET.
            val text = api.call("GET", path, null)
            val place = if (!text.isNullOrEmpty()) api.json.decodeFromString<Place>(text) else Unit as Place
            fillFromPlace(
                onChange,
                pickedLine2,
                unit,
                query,
                settled,
                suggestions,
                note,
                session,
                place,
            )
        } catch (e: ApiException) {
            // Only ApiException is caught here; any other exception propagates out of lookup.
            note.value = e.message
        }
    }
}
