/*
 * Part of the server replacement: the address service over a small seeded list of addresses in the
 * city around 52.37, 4.89 (a geocoding service can't be had). Suggestions match on the words typed,
 * a picked id answers its place, and the save-time recheck answers unknown_address when nothing
 * matches.
 */
package stubs

import website.orderapp.core.Place
import website.orderapp.core.SuggestReply
import website.orderapp.core.Suggestion

/** A known address and where it lies. */
class Seeded(val place: Place, val latitude: Double, val longitude: Double)

/** The addresses the search knows, by id. */
val seededPlaces = mapOf(
    "a1" to Seeded(Place("Dam 5", "", "Amsterdam", "1012 JS"), 52.3731, 4.8922),
    "a2" to Seeded(Place("Damrak 44", "", "Amsterdam", "1012 LK"), 52.3752, 4.8963),
    "a3" to Seeded(Place("Rokin 60", "", "Amsterdam", "1012 KW"), 52.37, 4.893),
    "a4" to Seeded(Place("Kalverstraat 92", "", "Amsterdam", "1012 PH"), 52.3685, 4.8912),
    "a5" to Seeded(Place("Prinsengracht 150", "", "Amsterdam", "1015 DW"), 52.3781, 4.8858),
    "a6" to Seeded(Place("Keizersgracht 500", "", "Amsterdam", "1017 EJ"), 52.3648, 4.886),
    "a7" to Seeded(Place("Herengracht 412", "Rear building", "Amsterdam", "1017 BX"), 52.3662, 4.8906),
    "a8" to Seeded(Place("Leidsestraat 33", "", "Amsterdam", "1017 NT"), 52.366, 4.8845),
    "a9" to Seeded(Place("Nieuwmarkt 4", "", "Amsterdam", "1012 CR"), 52.3727, 4.9003),
    "a10" to Seeded(Place("Vijzelstraat 20", "", "Amsterdam", "1017 HK"), 52.364, 4.8915),
)

private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

/** The seeded places where every typed word starts a word of the address. */
fun matchPlaces(q: String): List<Pair<String, Seeded>> {
    val typed = words(q)
    if (typed.isEmpty()) return emptyList()
    return seededPlaces.toList().filter { (_, s) ->
        val p = s.place
        val known = words("${p.line1} ${p.line2} ${p.city} ${p.postalCode}")
        typed.all { t -> known.any { it.startsWith(t) } }
    }
}

private fun reply(found: List<Pair<String, Seeded>>) =
    SuggestReply("seed", found.take(5).map { (id, s) -> Suggestion(id, s.place.line1, "${s.place.postalCode} ${s.place.city}") })

fun StubServer.addressRoutes() {
    route("GET", "/api/address/suggest") { call ->
        call.user
        ok(reply(matchPlaces(call.query["q"].orEmpty())))
    }
    route("GET", "/api/address/place") { call ->
        call.user
        ok(seededPlaces[call.query["id"]]?.place ?: throw Fail(404, "not_found", "That address is no longer offered - search again."))
    }
    route("GET", "/api/address/auto") { call ->
        call.user
        val q = call.query["q"].orEmpty()
        val found = matchPlaces(q)
        if (found.isEmpty()) throw Fail(422, "unknown_address", "We can't find \"$q\". Pick your address from the suggestions, or check the street and number.")
        ok(reply(found))
    }
}
