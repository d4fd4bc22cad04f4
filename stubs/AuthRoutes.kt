/*
 * Part of the server replacement: sign-in and the account itself. Passwords are checked; a new
 * account must confirm its email with a 6-digit code (kept in its AuthState and printed) before it
 * signs in; a deactivated account answers its standing and takes one appeal; access tokens live
 * World.tokenSeconds and are renewed once each through a single-use refresh token. Also closing the
 * account (refused while the wallet holds money unless given up) and the site handoff code.
 */
package stubs

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.random.Random
import website.orderapp.core.AccountType
import website.orderapp.core.AppealView
import website.orderapp.core.CloseAccountRequest
import website.orderapp.core.ConfirmRequest
import website.orderapp.core.Credentials
import website.orderapp.core.Handoff
import website.orderapp.core.LoginRequest
import website.orderapp.core.RegisterRequest
import website.orderapp.core.Registered
import website.orderapp.core.ResendRequest
import website.orderapp.core.Standing
import website.orderapp.core.TokenRequest

/** What the server keeps about an account's sign-in: the email code, and the standing once deactivated. */
class AuthState {
    /** The code last sent to confirm the email address; null once confirmed. */
    var code: String? = null
    var standing: Standing? = null
}

/** Handoff codes minted and not yet used by the site: code -> the account it signs in. */
class Handoffs {
    val codes = HashMap<String, String>()
}

private fun newCode() = "%06d".format(Random.nextInt(1_000_000))

private fun daysFromNow(days: Long) = Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()

/** The account behind an email and password; 401 with the server's words when either is wrong. */
private fun World.check(email: String, password: String): Account =
    account(email)?.takeIf { it.password == password }
        ?: throw Fail(401, "bad_credentials", "The email address or password is not right.")

/** The standing of a deactivated account, for the standing and appeal routes. */
private fun World.standingOf(c: Credentials): Pair<Account, Standing> {
    val a = check(c.email, c.password)
    val standing = a.part { AuthState() }.standing
    if (a.blocked != "account_disabled" || standing == null) throw Fail(409, "not_disabled", "This account is not deactivated.")
    return a to standing
}

/** Keeps what the sign-up form sent for the side it asks for: a driver's details, a restaurant's affiliate code. */
private fun Account.keepSide(r: RegisterRequest) {
    if (r.accountType == AccountType.DRIVER) part { DriverState() }.apply {
        phone = r.phone
        vehicle = r.vehicle
        addressLine1 = r.addressLine1.orEmpty()
        addressLine2 = r.addressLine2
        city = r.city
        postalCode = r.postcode
    }
    if (r.affiliateCode != null) part { AffiliateState() }.invitedBy = r.affiliateCode
}

fun StubServer.authRoutes() {
    world.accounts += Account("d4", "unconfirmed@orderapp.test", "driver123", "Uma Unconfirmed", mutableListOf(AccountType.DRIVER), "email_unconfirmed")
        .apply { part { AuthState() }.code = newCode() }
    world.accounts += Account("d3", "deactivated@orderapp.test", "driver123", "Dirk Deactivated", mutableListOf(AccountType.DRIVER), "account_disabled")
        .apply {
            part { AuthState() }.standing = Standing(
                deactivatedAt = daysFromNow(-3),
                reason = "Several customers reported orders that arrived opened.",
                appealBy = daysFromNow(11),
                canAppeal = true,
            )
        }

    route("POST", "/api/auth/login") { call ->
        val r = call.body<LoginRequest>()
        val a = world.check(r.email, r.password)
        when (a.blocked) {
            "email_unconfirmed" -> throw Fail(403, "email_unconfirmed", "Confirm your email address first: enter the code we sent you.")
            "account_disabled" -> throw Fail(403, "account_disabled", "This account has been deactivated.")
        }
        ok(world.tokens(a))
    }

    route("POST", "/api/auth/register") { call ->
        val r = call.body<RegisterRequest>()
        val known = world.account(r.email)
        // A confirmed account signing up again with its own password gets the side it lacks, and is signed in.
        if (known != null && known.blocked == null && known.password == r.password && r.accountType !in known.roles) {
            known.roles += r.accountType
            known.keepSide(r)
            val t = world.tokens(known)
            return@route ok(Registered(t.accessToken, t.refreshToken, t.expiresInSeconds, t.user))
        }
        val fields = buildMap {
            if (r.name.isBlank()) put("name", "Enter your name.")
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(r.email)) put("email", "Enter a valid email address.")
            if (r.password.length < 8) put("password", "Use at least 8 characters.")
            if (known != null) put("email", "An account with this email address already exists. Sign in instead.")
        }
        if (fields.isNotEmpty()) throw Fail(400, "invalid", "Check the fields marked below.", fields)
        val a = Account(world.id("u"), r.email.trim(), r.password, r.name.trim(), mutableListOf(r.accountType), "email_unconfirmed")
        a.keepSide(r)
        val code = newCode()
        a.part { AuthState() }.code = code
        world.accounts += a
        println("Confirmation code for ${a.email}: $code")
        ok(Registered(confirmEmail = true, email = a.email, mailNote = "We sent a 6-digit code to ${a.email}."))
    }

    route("POST", "/api/auth/confirm") { call ->
        val r = call.body<ConfirmRequest>()
        val a = world.account(r.email) ?: throw Fail(404, "not_found", "There is no account with this email address.")
        val auth = a.part { AuthState() }
        if (a.blocked != "email_unconfirmed") throw Fail(409, "already_confirmed", "This email address is already confirmed. Sign in.")
        if (r.code != auth.code) throw Fail(400, "bad_code", "That code is not right. Check the email or ask for a new code.")
        a.blocked = null
        auth.code = null
        ok(world.tokens(a))
    }

    route("POST", "/api/auth/resend-code") { call ->
        val r = call.body<ResendRequest>()
        val a = world.account(r.email) ?: throw Fail(404, "not_found", "There is no account with this email address.")
        if (a.blocked != "email_unconfirmed") throw Fail(409, "already_confirmed", "This email address is already confirmed. Sign in.")
        val code = newCode()
        a.part { AuthState() }.code = code
        println("Confirmation code for ${a.email}: $code")
        empty()
    }

    route("POST", "/api/auth/logout") { call ->
        world.refresh.remove(call.body<TokenRequest>().refreshToken)
        call.token?.let { world.access.remove(it) }
        empty()
    }

    route("POST", "/api/auth/refresh") { call ->
        // Single use: the token is spent whether or not its account still exists.
        val id = world.refresh.remove(call.body<TokenRequest>().refreshToken)
        val a = id?.let { world.byId(it) } ?: throw Fail(401, "invalid_refresh", "Your session has ended. Please sign in again.")
        ok(world.tokens(a))
    }

    route("POST", "/api/auth/standing") { call -> ok(world.standingOf(call.body<Credentials>()).second) }

    route("POST", "/api/auth/appeal") { call ->
        val c = call.body<Credentials>()
        val (a, standing) = world.standingOf(c)
        if (!standing.canAppeal) throw Fail(409, "appeal_closed", "This account can no longer be appealed.")
        if (c.message.isNullOrBlank()) throw Fail(400, "invalid", "Check the fields marked below.", mapOf("message" to "Tell us why the account should be restored."))
        val now = daysFromNow(0)
        val next = standing.copy(canAppeal = false, appeal = AppealView("OPEN", c.message, createdAt = now))
        a.part { AuthState() }.standing = next
        ok(next)
    }

    route("POST", "/api/auth/handoff") { call ->
        val code = UUID.randomUUID().toString()
        world.part { Handoffs() }.codes[code] = call.user.id
        ok(Handoff(code))
    }

    route("POST", "/api/me/close") { call ->
        val r = call.body<CloseAccountRequest>()
        val a = call.user
        if (r.password != a.password) throw Fail(403, "bad_password", "That password is not right.")
        val d = a.part { DriverState() }
        if (d.shopBalanceCents > 0 && !r.forfeitWallet) {
            throw Fail(409, "wallet_not_empty", "Your wallet still holds R ${"%.2f".format(d.shopBalanceCents / 100.0)}.")
        }
        world.accounts.remove(a)
        world.endSessions(a)
        empty()
    }
}
