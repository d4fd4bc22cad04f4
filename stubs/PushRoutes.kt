/*
 * Part of the server replacement: phones registered for push. PUT /api/push/device keeps the
 * token per account and side (a new token for a side replaces the old); POST /api/push/forget
 * drops the registrations holding that token, as signing out asks.
 */
package stubs

import website.orderapp.core.AccountType
import website.orderapp.core.PushDevice
import website.orderapp.core.PushForget

/** An account's push registrations: side -> the phone's token (account.part { PushDevices() }). */
class PushDevices {
    val tokens = LinkedHashMap<String, String>()
}

fun StubServer.pushRoutes() {
    route("PUT", "/api/push/device") { c ->
        val d = c.body<PushDevice>()
        if (d.token.isBlank()) throw Fail(400, "invalid", "No push token was given.", mapOf("token" to "Give the phone's push token."))
        val side = runCatching { enumValueOf<AccountType>(d.app) }.getOrNull()
        if (side == null || side !in c.user.roles) throw Fail(400, "invalid", "This account has no ${d.app.lowercase()} side.")
        c.user.part { PushDevices() }.tokens[d.app] = d.token
        empty()
    }
    route("POST", "/api/push/forget") { c ->
        val token = c.body<PushForget>().token
        c.user.part { PushDevices() }.tokens.values.removeAll { it == token }
        empty()
    }
}
