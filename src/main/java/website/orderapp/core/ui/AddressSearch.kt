/*
 * An address field that asks the server for suggestions as the driver types and fills the
 * address parts from the picked place; the address can also be entered by hand.
 */
package website.orderapp.core.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp
import website.orderapp.core.Place
import website.orderapp.core.SuggestReply
import website.orderapp.core.Suggestion

/**
 * The address search: typing lists the server's suggestions, and a pick fills [parts] through
 * [onAddressChange]. A flat or unit has its own field and stays line 2 whatever is picked.
 * [onPendingChange] is true from typing until a pick or a switch to entering by hand; [error]
 * gives the server's message for a field.
 */
@Composable
fun AddressSearch(
    label: String,
    parts: AddressParts,
    onAddressChange: (AddressParts) -> Unit,
    error: (String) -> String?,
    onPendingChange: (Boolean) -> Unit,
) {
    val api = OrderApp.api
    val scope = rememberCoroutineScope()
    val session = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val pickedLine2 = remember { mutableStateOf("") }
    val unit = remember { mutableStateOf(parts.line2) }
    val query = remember { mutableStateOf(parts.summary) }
    // The text of the last pick; while the query differs from it, the address is still pending.
    val settled = remember { mutableStateOf(parts.summary) }
    val suggestions = remember { mutableStateOf(emptyList<Suggestion>()) }
    val note = remember { mutableStateOf<String?>(null) }
    var byHand by remember { mutableStateOf(false) }

    val pending = !byHand && query.value != settled.value
    LaunchedEffect(pending) { onPendingChange(pending) }

    // Restarts on each keystroke, so only a pause in typing reaches the server.
    LaunchedEffect(query.value, byHand) {
        val q = query.value
        if (byHand || q == settled.value || q.isBlank()) {
            suggestions.value = emptyList()
            return@LaunchedEffect
        }
        delay(300)
        try {
            val reply = api.get<SuggestReply>("/api/address/suggest?q=${urlEncode(q)}&session=${urlEncode(session.value)}")
            suggestions.value = reply.suggestions
            note.value = if (reply.suggestions.isEmpty()) "No address found - try other words, or enter it by hand." else null
        } catch (e: ApiException) {
            note.value = e.message
        }
    }

    if (byHand) {
        Field("Street and number", parts.line1, { onAddressChange(parts.copy(line1 = it)) }, error("addressLine1"))
        Field("City", parts.city, { onAddressChange(parts.copy(city = it)) }, error("city"))
        Field("Postal code", parts.postalCode, { onAddressChange(parts.copy(postalCode = it)) }, error("postalCode"))
    } else {
        Field(label, query.value, { query.value = it }, error("addressLine1") ?: note.value)
        suggestions.value.forEach { s ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        scope.launch {
                            AddressPlaceLookup(
                                api, s, session, onAddressChange, pickedLine2, unit, query, settled, suggestions, note,
                            ).lookup()
                        }
                    }
                    .padding(vertical = 8.dp),
            ) {
                Text(s.main)
                s.secondary?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    Field("Flat or unit (optional)", unit.value, {
        unit.value = it
        onAddressChange(parts.copy(line2 = it.ifBlank { pickedLine2.value }))
    }, error("addressLine2"))
    TextButton({
        byHand = !byHand
        // Back to searching, the field shows the address as it now stands.
        query.value = parts.summary
        settled.value = parts.summary
        note.value = null
    }) { Text(if (byHand) "Search for the address" else "Enter the address by hand") }
}

/** Fills the address from a picked [place], keeping a typed flat or unit as line 2, and starts a new session. */
internal fun fillFromPlace(
    onChange: (AddressParts) -> Unit,
    pickedLine2: MutableState<String>,
    unit: MutableState<String>,
    query: MutableState<String>,
    settled: MutableState<String>,
    suggestions: MutableState<List<Suggestion>>,
    note: MutableState<String?>,
    session: MutableState<String>,
    place: Place,
) {
    pickedLine2.value = place.line2
    val parts = AddressParts(place.line1, unit.value.ifBlank { place.line2 }, place.city, place.postalCode)
    onChange(parts)
    query.value = parts.summary
    settled.value = parts.summary
    suggestions.value = emptyList()
    note.value = null
    session.value = UUID.randomUUID().toString()
}

/** [text] URL-encoded for a query string. */
internal fun urlEncode(text: String): String = URLEncoder.encode(text, "UTF-8")
