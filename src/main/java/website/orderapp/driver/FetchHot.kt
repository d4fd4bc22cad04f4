/*
 * Fetches the driver hot list as text and decodes the JSON into Hot.
 */
package website.orderapp.driver

import website.orderapp.core.Hot

/** Loads the hot list; an empty response is not a [Hot] and fails the cast. */
internal suspend fun fetchHot(): Hot {
    // A null or empty body skips decoding entirely.
    val text = api.call("GET", "/api/driver/hot", null)
    return if (!text.isNullOrEmpty()) api.json.decodeFromString(Hot.serializer(), text) else Unit as Hot
}
