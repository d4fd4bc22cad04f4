/*
 * Part of the server replacement: the driver's details and vehicle registration saves, each
 * answering field errors for a bad phone or registration, and the affiliate record behind the
 * invite card. The ready driver has an affiliate code; the seeded new driver has none.
 */
package stubs

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import website.orderapp.core.AccountType
import website.orderapp.core.DriverProfile
import website.orderapp.core.DriverRequest
import website.orderapp.core.RegistrationRequest

/** An account's affiliate seat; no code until it signs up as an affiliate. */
class AffiliateState {
    var code: String? = null
    var status = "PENDING"
    /** The affiliate code that the account signed up with, if any. */
    var invitedBy: String? = null
}

/** The driver part of GET /api/profile, as saved. */
fun DriverState.driverProfile() =
    DriverProfile(phone, vehicle, addressLine1, addressLine2, city, postalCode, latitude, longitude, available)

private fun invalid(field: String, message: String): Nothing =
    throw Fail(422, "invalid", "Please correct the marked field.", mapOf(field to message))

fun StubServer.profileRoutes() {
    world.byId("d1")!!.apply {
        part { DriverState() }.apply {
            phone = "+31 20 555 0101"; vehicle = "Scooter"; registration = "AB-123-C"
            addressLine1 = "Dam 5"; city = "Amsterdam"; postalCode = "1012 JS"
        }
        part { AffiliateState() }.apply { code = "DANA7"; status = "APPROVED" }
    }
    world.accounts += Account("dn1", "newbie@orderapp.test", "newbie123", "Nico Newbie", mutableListOf(AccountType.DRIVER))

    route("PUT", "/api/driver/registration") { call ->
        val reg = call.body<RegistrationRequest>().registration?.trim()?.uppercase()?.ifEmpty { null }
        if (reg != null && !Regex("[A-Z0-9][A-Z0-9 -]{1,9}").matches(reg)) {
            invalid("registration", "Enter the registration as on the plate, e.g. AB-123-C.")
        }
        val d = call.user.part { DriverState() }
        d.registration = reg
        ok(call.driverStanding())
    }

    route("PUT", "/api/profile/driver") { call ->
        // The duty flag goes through its own route, so the form's copy of it is not stored here.
        val r = call.body<DriverRequest>()
        val phone = r.phone?.trim()?.ifEmpty { null }
        if (phone != null && !Regex("\\+?[0-9][0-9 ()-]{5,19}").matches(phone)) {
            invalid("phone", "Enter a phone number, e.g. +31 20 123 4567.")
        }
        val d = call.user.part { DriverState() }
        d.phone = phone; d.vehicle = r.vehicle; d.addressLine1 = r.addressLine1; d.addressLine2 = r.addressLine2
        d.city = r.city; d.postalCode = r.postalCode
        // A known address moves the base the jobs are offered around.
        matchPlaces("${r.addressLine1} ${r.postalCode.orEmpty()}").firstOrNull()?.second?.let {
            d.latitude = it.latitude; d.longitude = it.longitude
        }
        ok(d.driverProfile())
    }

    route("GET", "/api/affiliate") { call ->
        val a = call.user.part { AffiliateState() }
        ok(buildJsonObject {
            // No seat: "me" is null (the card reads it as no code).
            put("me", a.code?.let { code -> buildJsonObject { put("code", code); put("status", a.status) } } ?: JsonNull)
            put("shareBp", 1000)
            put("months", 12)
        })
    }
}
