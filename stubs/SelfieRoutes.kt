/*
 * Part of the server replacement: the selfie check before work. The identity check itself is a
 * service that can't be had here, so a selfie is only stored and marked as received for staff
 * review; no match is ever claimed. Seeds selfie@orderapp.test / driver123, who needs one.
 */
package stubs

import java.time.Instant
import java.util.Base64
import website.orderapp.core.AccountType
import website.orderapp.core.SelfieState
import website.orderapp.core.SelfieUpload

/** What the server keeps of a driver's selfies (account.part { Selfies() }). */
class Selfies {
    /** A selfie is asked for before work. */
    var needed = false
    /** The last shot as JPEG bytes, the liveness frames sent with it (Base64), and when. */
    var shot: ByteArray? = null
    var frames: List<String> = emptyList()
    var takenAt: String? = null

    fun state() = SelfieState(
        required = needed,
        status = if (shot != null) "RECEIVED" else null,
        takenAt = takenAt,
    )

    fun keep(jpeg: ByteArray, liveness: List<String>): SelfieState {
        shot = jpeg
        frames = liveness
        takenAt = Instant.now().toString()
        needed = false
        return state()
    }
}

fun StubServer.selfieRoutes() {
    world.accounts += Account(world.id("d"), "selfie@orderapp.test", "driver123", "Sam Selfie", mutableListOf(AccountType.DRIVER))
        .also {
            it.part { Selfies() }.needed = true
            // Otherwise ready to work, so nothing but the selfie stands before the jobs.
            it.part { DriverState() }.apply {
                phone = "+31 20 555 0144"; vehicle = "Bicycle"; addressLine1 = "Dam 1"; city = "Amsterdam"
                latitude = 52.3731; longitude = 4.8926
            }
        }

    route("GET", "/api/selfies/mine") { ok(it.user.part { Selfies() }.state()) }

    route("POST", "/api/selfies") {
        val selfies = it.user.part { Selfies() }
        val upload = it.body<SelfieUpload>()
        if (upload.selfie.isEmpty()) {
            throw Fail(422, "validation", "The selfie was not saved.", mapOf("file" to "No picture came through - take it again."))
        }
        ok(selfies.keep(Base64.getDecoder().decode(upload.selfie), upload.liveness))
    }

    route("PUT", "/api/selfies") { ok(it.user.part { Selfies() }.keep(it.body, emptyList())) }
}
