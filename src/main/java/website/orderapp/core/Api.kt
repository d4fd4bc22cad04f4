/*
 * Wraps the OrderApp REST API. Requests go through call, or through the get/post/put/delete
 * helpers that encode a body with encode and decode the answer. call sends with send, checks the
 * status with unwrap and, on a 401, renews the session once through refreshSession before
 * retrying. Session state is held twice: in private fields that requests read, and in
 * SharedPreferences so it survives a relaunch. store and clear always update both, together with
 * the Compose-observed user. Sign-in routes funnel through startSession, which keeps tokens only
 * when the account has this app's accountType side.
 */
package website.orderapp.core

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import website.orderapp.core.ui.IssueRequest
import website.orderapp.core.ui.TipRequest

/**
 * A tiny REST client for the OrderApp API. Hand-rolled on OkHttp so it can talk
 * to an arbitrary [baseUrl] and attach the Bearer token. The signed-in user is
 * mirrored in Compose state so the UI follows it.
 */
class Api(
    private val prefs: SharedPreferences,
    /** Which side of an account this app signs in to. */
    val accountType: AccountType,
) {
    /** Lenient JSON configuration shared by every request and answer. */
    val json = Json {
        // Unknown keys are skipped, so extra fields in an answer never make decoding fail.
        ignoreUnknownKeys = true
        // Nulls are left out of what is sent, and a missing nullable field reads as null.
        explicitNulls = false
        // A null or unknown enum value for a non-nullable field that has a default is read as that
        // default instead of throwing.
        coerceInputValues = true
    }

    /**
     * One client serves every call so connections are pooled. A connect taking over 10 s, or a
     * read gap over 20 s, ends in an IOException, which send and sendBytes turn into an offline
     * ApiException.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json".toMediaType()

    // The tokens, and an in-memory mirror so a request never waits on the disk -
    // seeded once from the store, then kept in step with it.
    private var accessToken: String? = prefs.getString(KEY_ACCESS, null)
    /**
     * Within this class, both tokens are written only by store and removed only by clear, and each
     * does the same to the stored keys, so fields and prefs move together.
     */
    private var refreshToken: String? = prefs.getString(KEY_REFRESH, null)

    /** The signed-in account, or null before login. Survives a relaunch. */
    var user by mutableStateOf(loadUser())
        /**
         * Apart from the initial loadUser, only store and clear assign it, so observing UI
         * recomposes exactly when a session starts or ends.
         */
        private set

    /** The server base URL the app talks to. */
    var baseUrl: String
        get() = prefs.getString(KEY_URL, null) ?: "https://test.shop.example"
        set(value) { prefs.edit().putString(KEY_URL, value.trim().trimEnd('/')).apply() }

    // ---- Referral attribution -------------------------------------------------------

    /**
     * The held sharer code, or null when none is held or it was captured 30 days
     * ago or more.
     */
    var invitedBy: String?
        get() {
            // A missing code returns null at once, so a leftover timestamp alone never yields a
            // code.
            val code = prefs.getString("invited_by", null) ?: return null
            val capturedAt = prefs.getLong("invited_at", 0L)
            // 2592000000 ms is 30 × 86,400,000, the 30 days of the doc comment. A code captured at
            // t and read at t + 29 days (2,505,600,000 ms) is returned; at t + 30 days it is null.
            // A missing invited_at reads as 0, putting the age far over the limit.
            return code.takeIf { System.currentTimeMillis() - capturedAt < 2592000000L }
        }
        set(value) {
            // Code and timestamp are written or removed together in one edit, so setting a new
            // code restarts its 30-day window.
            prefs.edit().apply {
                if (value == null) {
                    remove("invited_by")
                    remove("invited_at")
                } else {
                    putString("invited_by", value)
                    putLong("invited_at", System.currentTimeMillis())
                }
            }.apply()
        }

    // ---- Session ----------------------------------------------------------------

    /**
     * Sign in. The account is signed in to its [accountType] side only; the other
     * sides the account has are read from [TokenPair.user].
     */
    suspend fun login(email: String, password: String) {
        // The email is trimmed but the password is sent exactly as typed.
        val body = call(
            "POST",
            "/api/auth/login",
            encode(LoginRequest(email = email.trim(), password = password)),
        )
        // startSession can still throw wrong_app here, after the server has already accepted the
        // credentials.
        startSession(decode<TokenPair>(body))
    }

    /**
     * Create the account. Returns the address the code was sent to when the server
     * asks for the email to be confirmed, or null when it came back signed in.
     */
    suspend fun register(request: RegisterRequest): String? {
        val body = call("POST", "/api/auth/register", encode(request))
        val answer = decode<Registered>(body)
        // When confirmation is needed no session is started. The server's echoed address is
        // preferred, and the request's email is the fallback.
        if (answer.confirmEmail) return answer.email ?: request.email
        // Without an account there is nothing to sign in with.
        val user = answer.user ?: throw ApiException("The server gave no account.", 500)
        // The Registered answer is repacked into a TokenPair so it passes the same side check as
        // login. Absent tokens become empty strings.
        startSession(
            TokenPair(
                accessToken = answer.accessToken.orEmpty(),
                refreshToken = answer.refreshToken.orEmpty(),
                expiresInSeconds = answer.expiresInSeconds,
                user = user,
            ),
        )
        // Null tells the caller the account is already signed in.
        return null
    }

    /** Finish creating the account with the code sent by email; only its digits are sent. */
    suspend fun confirmEmail(email: String, code: String) {
        // Filtering keeps only digits, so "123 456" and "123-456" both send "123456".
        val body = call(
            "POST",
            "/api/auth/confirm",
            encode(ConfirmRequest(email = email.trim(), code = code.filter(Char::isDigit))),
        )
        startSession(decode<TokenPair>(body))
    }

    /** Send a fresh code. Nothing comes back to wait on. */
    suspend fun resendCode(email: String) {
        // The answer body is ignored; only a failure, thrown by call, reaches the caller.
        call("POST", "/api/auth/resend-code", encode(ResendRequest(email.trim())))
    }

    /**
     * Keep a fresh session only when it signs in to this side. A correct password
     * for an account that belongs to another side is not kept - the person is
     * probably signing in from the wrong app.
     */
    private suspend fun startSession(tokens: TokenPair) {
        // Only an account whose sides list this app's accountType is kept. Any other account falls
        // through to the logout below and the wrong_app exception.
        if (accountType in tokens.user.sides) {
            store(tokens)
            return
        }
        // The server still honoured the login, so undo it rather than leave an
        // orphaned session behind. Best effort: if it fails the token simply expires.
        runCatching {
            // Uses send directly with the new access token, because the fields still hold no
            // session for this account. call would attach the old accessToken and could start a
            // refresh. The Reply is ignored, and runCatching swallows any ApiException.
            send("POST", "/api/auth/logout", json.encodeToString(TokenRequest(tokens.refreshToken)), tokens.accessToken)
        }
        // Status 403 with code wrong_app lets the UI check isWrongApp and show this explanation
        // instead of a generic failure.
        throw ApiException(wrongAppMessage(tokens.user.sides), status = 403, code = "wrong_app")
    }

    /**
     * The order is push forget, then server logout, then clear, because both calls need the
     * session that clear removes. Either call may fail; its error is swallowed and the local
     * session is still dropped.
     */
    suspend fun logout() {
        // Drop this phone's push registration first, while its token is still valid -
        // best effort, so signing out never fails on it.
        prefs.getString(KEY_PUSH, null)?.let {
            runCatching { call("POST", "/api/push/forget", encode(PushForget(it))) }
        }
        // Goes through call, which attaches the access token here because /api/auth/logout is
        // excluded from its no-token rule.
        refreshToken?.let { runCatching { call("POST", "/api/auth/logout", encode(TokenRequest(it))) } }
        clear()
    }

    /**
     * Close the account. A rejection throws before this session is cleared, so the
     * request can be retried.
     */
    suspend fun closeAccount(password: String, forfeitWallet: Boolean = false) {
        call("POST", "/api/me/close", encode(CloseAccountRequest(password, forfeitWallet)))
        // Also drops the stored push token, but without the push/forget call that logout makes
        // first.
        clear()
    }

    /**
     * The memory fields are set before the asynchronous apply, so a request made right after
     * already sees the new tokens.
     */
    private fun store(tokens: TokenPair) {
        accessToken = tokens.accessToken
        refreshToken = tokens.refreshToken
        prefs.edit()
            .putString(KEY_ACCESS, tokens.accessToken)
            .putString(KEY_REFRESH, tokens.refreshToken)
            .putString(KEY_USER, json.encodeToString(Profile.serializer(), tokens.user))
            .apply()
        // user is assigned last, so UI reacting to it finds the tokens already in place for its
        // requests.
        user = tokens.user
    }

    /**
     * Register this phone's push token. The [accountType] rides along because the
     * registration is made per side of the account.
     */
    suspend fun registerPush(token: String) {
        // accountType.name sends the enum constant's exact name as the side.
        call("PUT", "/api/push/device", encode(PushDevice("ANDROID", token, accountType.name)))
        // Kept so logout can forget this exact registration.
        prefs.edit().putString(KEY_PUSH, token).apply()
    }

    /**
     * Look [text] up with the address service and return its suggestions. An address it can't
     * place fails with the code "unknown_address".
     */
    suspend fun lookUpAddress(text: String): SuggestReply = get("/api/address/auto?q=${URLEncoder.encode(text, "UTF-8")}")

    private fun clear() {
        accessToken = null
        refreshToken = null
        // Removes the keys store writes plus the push token. The base URL, referral code and note_
        // entries survive sign-out.
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).remove(KEY_USER).remove(KEY_PUSH).apply()
        user = null
    }

    // ---- Local reminder state ----------------------------------------------------

    /** When something was last noted done, or 0. Independent of the token. */
    fun noted(key: String): Long = prefs.getLong("note_$key", 0L)

    /** Record that something was done just now. */
    fun note(key: String) {
        // The key is "note_" plus key, so note(key) and noted(key) share one entry, and clear
        // leaves it alone.
        prefs.edit().putLong("note_$key", System.currentTimeMillis()).apply()
    }

    /**
     * A stored profile that fails to decode reads as null, meaning signed out, instead of throwing
     * while the Api is constructed.
     */
    private fun loadUser(): Profile? =
        prefs.getString(KEY_USER, null)?.let { runCatching { json.decodeFromString<Profile>(it) }.getOrNull() }

    // ---- JSON helpers -------------------------------------------------------------

    /** GET [path] and decode the answer into [T]. */
    suspend inline fun <reified T> get(path: String): T = decode(call("GET", path, null))

    /** POST [body], if any, as JSON and decode the answer into [T]. */
    suspend inline fun <reified T> post(path: String, body: Any? = null): T =
        decode(call("POST", path, body?.let { encode(it) }))

    /** PUT [body] as JSON and decode the answer into [T]. */
    suspend inline fun <reified T> put(path: String, body: Any): T = decode(call("PUT", path, encode(body)))

    /** DELETE [path] and decode the answer into [T]. */
    suspend inline fun <reified T> delete(path: String): T = decode(call("DELETE", path, null))

    /** Decode a JSON string into [T] - used by pack repositories to read typed payloads. */
    inline fun <reified T> decode(text: String?): T =
        if (T::class == Unit::class || text.isNullOrEmpty()) Unit as T
        else json.decodeFromString<T>(text)

    /** Encode a request body purely; throws only for an unregistered body type. */
    fun encode(body: Any): String = when (body) {
        is LoginRequest -> json.encodeToString(LoginRequest.serializer(), body)
        is RegisterRequest -> json.encodeToString(RegisterRequest.serializer(), body)
        is ConfirmRequest -> json.encodeToString(ConfirmRequest.serializer(), body)
        is ResendRequest -> json.encodeToString(ResendRequest.serializer(), body)
        is TokenRequest -> json.encodeToString(TokenRequest.serializer(), body)
        is Credentials -> json.encodeToString(Credentials.serializer(), body)
        is CloseAccountRequest -> json.encodeToString(CloseAccountRequest.serializer(), body)
        is AvailabilityRequest -> json.encodeToString(AvailabilityRequest.serializer(), body)
        is GeoPoint -> json.encodeToString(GeoPoint.serializer(), body)
        is DriverRequest -> json.encodeToString(DriverRequest.serializer(), body)
        is CustomerRequest -> json.encodeToString(CustomerRequest.serializer(), body)
        is PlaceRequest -> json.encodeToString(PlaceRequest.serializer(), body)
        is RegistrationRequest -> json.encodeToString(RegistrationRequest.serializer(), body)
        is MemberRequest -> json.encodeToString(MemberRequest.serializer(), body)
        is DutyRequest -> json.encodeToString(DutyRequest.serializer(), body)
        is ParcelRequest -> json.encodeToString(ParcelRequest.serializer(), body)
        is RatingRequest -> json.encodeToString(RatingRequest.serializer(), body)
        is ActRequest -> json.encodeToString(ActRequest.serializer(), body)
        is RideRequest -> json.encodeToString(RideRequest.serializer(), body)
        is RideRating -> json.encodeToString(RideRating.serializer(), body)
        is PickupRequest -> json.encodeToString(PickupRequest.serializer(), body)
        is IssueRequest -> json.encodeToString(IssueRequest.serializer(), body)
        is TipRequest -> json.encodeToString(TipRequest.serializer(), body)
        is SelfieUpload -> json.encodeToString(SelfieUpload.serializer(), body)
        is PushDevice -> json.encodeToString(PushDevice.serializer(), body)
        is PushForget -> json.encodeToString(PushForget.serializer(), body)
        // A packs body - consulted only after every shared type above has had its
        // say, so the shared API can never be shadowed from outside.
        else -> {
            // Pack encoders are tried in registration order, and one returning null passes the
            // body on. If none matches, error throws IllegalStateException, which is not an
            // ApiException.
            encoders.firstNotNullOfOrNull { it(body) }
                ?: error("No JSON encoder registered for ${body::class.simpleName}")
        }
    }

    /**
     * Body encoders supplied by a pack, for its own request types. The first one
     * that returns a non-null string encodes the body.
     */
    val encoders: MutableList<(Any) -> String?> = mutableListOf()

    // ---- Core request -------------------------------------------------------------

    /**
     * The same call from every repository - the path includes any query string. A
     * body is sent as JSON; the answer's body comes back, or null when it is empty.
     * When the token has simply expired, it is renewed once and the request retried,
     * so a quiet signed-in screen never needs its owner back.
     */
    suspend fun call(method: String, path: String, body: String?): String? {
        // Sign-in routes go without a token and are never retried - except logout,
        // which needs the token it ends, and handoff, which hands this session to the site.
        val signInRoute = path.startsWith("/api/auth/") && path != "/api/auth/logout" && path != "/api/auth/handoff"
        // The token is captured before sending, so refreshSession can tell whether another caller
        // has replaced it in the meantime.
        val sentWith = accessToken
        // Paths under /api/auth/ other than logout and handoff are sent with a null token.
        val first = send(method, path, body, if (signInRoute) null else sentWith)
        // Any non-401 status, and any answer from the no-token auth paths, goes straight to
        // unwrap. So a 401 from login becomes an ordinary ApiException with the server's message,
        // with no refresh attempt.
        if (first.status != 401 || signInRoute) return unwrap(first)
        // A failed renewal clears the whole session before throwing, so user turns null and the UI
        // sees the sign-out.
        if (!refreshSession(sentWith)) {
            clear()
            throw ApiException(
                "Your session has expired. Please sign in again.",
                status = 401,
                code = "session_expired",
            )
        }
        // The retry uses whatever accessToken refreshSession left, and its result is final. A
        // second 401 throws through unwrap instead of refreshing again.
        return unwrap(send(method, path, body, accessToken))
    }

    /**
     * Lets one refresh run at a time: refresh tokens are single-use, so two expiries
     * answered at once would each try to spend it.
     */
    private val refreshLock = Mutex()

    /**
     * Renew the session. Returns true only while it is still usable.
     *
     * Someone who was queued for the lock may simply find a new token in
     * [accessToken] rather than spending a refresh token that is already spent.
     */
    private suspend fun refreshSession(stale: String?): Boolean = refreshLock.withLock {
        // Example: calls A and B both get a 401 with token T1. A refreshes and stores T2. B then
        // takes the lock, sees T2 ≠ T1 and returns true without spending the refresh token again.
        if (accessToken != null && accessToken != stale) return true
        // No refresh token, as after clear, means there is nothing to renew.
        val token = refreshToken ?: return false
        // Any failure of the refresh request, including an offline or bad_url ApiException from
        // send, becomes false through getOrNull.
        val reply = runCatching { send("POST", "/api/auth/refresh", json.encodeToString(TokenRequest(token)), token = null) }
            .getOrNull() ?: return false
        // A non-2xx status or an empty body counts as unusable.
        if (reply.status !in 200..299 || reply.text == null) return false
        // store replaces both tokens and the user, so the next caller's stale check compares
        // against the new access token.
        store(json.decodeFromString<TokenPair>(reply.text))
        true
    }

    /**
     * Fetch raw bytes from a path, or null on any failure - the caller falls back to a
     * placeholder. Used to render remote images in a feed, where one broken image must
     * never fail the whole list.
     */
    suspend fun bytes(path: String): ByteArray? = withContext(Dispatchers.IO) {
        // Without a session no request is made. Tokens are never renewed here, so an expired one
        // yields null through the isSuccessful check.
        val token = accessToken ?: return@withContext null
        try {
            // A malformed URL makes the builder throw IllegalArgumentException, caught below as
            // null.
            val request = Request.Builder().url(baseUrl + path).header("Authorization", "Bearer $token").build()
            // Any non-2xx status, 401 included, gives null; use closes the response either way.
            http.newCall(request).execute().use { if (it.isSuccessful) it.body.bytes() else null }
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Upload raw bytes with [contentType] as the body. The signed-in session rides
     * along as the Bearer token, and a lapsed one is renewed and retried once, like [call].
     */
    suspend fun upload(path: String, bytes: ByteArray, contentType: String) {
        // Captured, as in call, for refreshSession's stale-token comparison.
        val token = accessToken
        val first = sendBytes(path, bytes, contentType, token)
        // A non-401 answer is unwrapped only to throw on a non-2xx status; a successful body is
        // discarded.
        if (first.status != 401) { unwrap(first); return }
        // If renewal fails, the original 401 is unwrapped so the caller gets the server's own
        // words. Unlike call, the session is not cleared here.
        if (!refreshSession(token)) { unwrap(first); return }
        unwrap(sendBytes(path, bytes, contentType, accessToken))
    }

    private suspend fun sendBytes(path: String, bytes: ByteArray, contentType: String, token: String?): Reply =
        withContext(Dispatchers.IO) {
            try {
                // Uploads always use PUT with the caller's content type and no JSON handling.
                val request = Request.Builder()
                    .url(baseUrl + path)
                    .put(bytes.toRequestBody(contentType.toMediaType()))
                    .apply { token?.let { header("Authorization", "Bearer $it") } }
                    .build()
                // An empty body becomes null, matching send, so unwrap returns null for it.
                http.newCall(request).execute().use { Reply(it.code, it.body.string().ifEmpty { null }) }
            } catch (e: IllegalArgumentException) {
                // A bad base URL throws before any network I/O - surface as a normal exception.
                throw ApiException("The server address \"$baseUrl\" is not valid.", status = 0, code = "bad_url")
            } catch (e: IOException) {
                throw ApiException("Unable to reach the server at $baseUrl.", status = 0, code = "offline")
            }
        }

    /** One HTTP exchange, without any of the API's policy layered on. */
    private class Reply(val status: Int, val text: String?)

    /** Turn a response into its body, or into an [ApiException] carrying the server's own words. */
    private fun unwrap(reply: Reply): String? {
        /**
         * Any 2xx passes through, even one with a null text, such as a 204.
         */
        if (reply.status in 200..299) return reply.text
        /**
         * An error body that is not JSON or does not match ApiErrorBody is dropped. The message
         * then falls back to, say, "Request failed (503)." for a 503.
         */
        val error = reply.text?.let { runCatching { json.decodeFromString<ApiErrorBody>(it) }.getOrNull() }
        throw ApiException(
            message = error?.message ?: "Request failed (${reply.status}).",
            status = reply.status,
            code = error?.error,
            fields = error?.fields.orEmpty(),
        )
    }

    private suspend fun send(method: String, path: String, body: String?, token: String?): Reply =
        withContext(Dispatchers.IO) {
            try {
                // A body always goes as JSON. A GET without a body sends none, and other methods
                // without one get an empty body, since OkHttp rejects a null body for POST, PUT
                // and PATCH.
                val requestBody = when {
                    body != null -> body.toRequestBody(jsonType)
                    method == "GET" -> null
                    else -> ByteArray(0).toRequestBody(null)
                }
                val request = Request.Builder()
                    .url(baseUrl + path)
                    .method(method, requestBody)
                    .apply { token?.let { header("Authorization", "Bearer $it") } }
                    .build()
                // Both catches below map to ApiException with status 0, since no HTTP answer was
                // received, so callers deal with one exception type.
                http.newCall(request).execute().use { Reply(it.code, it.body.string().ifEmpty { null }) }
            } catch (e: IllegalArgumentException) {
                // A bad base URL throws before any network I/O - surface as a normal exception.
                throw ApiException("The server address \"$baseUrl\" is not valid.", status = 0, code = "bad_url")
            } catch (e: IOException) {
                throw ApiException("Unable to reach the server at $baseUrl.", status = 0, code = "offline")
            }
        }

    /**
     * The words to show when the right password signed in to the wrong account.
     *
     * Never a bald 403: the person is told which sides their account is used as,
     * and how to add this one.
     */
    private fun wrongAppMessage(sides: List<AccountType>): String {
        // Administrator accounts get this fixed message first, whatever other sides they also
        // hold.
        if (AccountType.ADMIN in sides) {
            return "This is an administrator account. Sign in on the OrderApp website instead."
        }
        // Example: an app whose accountType is AFFILIATE, for an account whose sides are one other
        // constant X, reads "This account is used as a x, not as an affiliate."
        val where = sides.joinToString(" and ") { it.side() }
        val here = accountType.side()
        // The lowercased enum name, such as "affiliate", names the side in the sign-up hint.
        val side = accountType.name.lowercase()
        return "This account is used as $where, not as $here. " +
            "To use it here too, choose \"Create an account\" and sign up with the same email address " +
            "and password - the $side side is added to your account."
    }

    /** How a [AccountType] is read in the words above - an affiliate takes "an". */
    private fun AccountType.side(): String = when (this) {
        // Only AFFILIATE takes "an"; every other constant reads "a" plus its lowercased name.
        AccountType.AFFILIATE -> "an affiliate"
        else -> "a ${name.lowercase()}"
    }

    /**
     * Preference keys shared by store, clear, loadUser, logout, registerPush and baseUrl. Renaming
     * one leaves values already saved under the old key unread.
     */
    private companion object {
        const val KEY_URL = "api_url"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_USER = "user"
        const val KEY_PUSH = "push_token"
    }
}

/** Best-effort: run a backend call and treat any API failure as "no data". */
internal suspend fun <T> quiet(block: suspend () -> T?): T? =
    try { block() } catch (_: ApiException) { null }

/** Run a backend call, returning null on success or the exception's message on failure. */
internal suspend fun attempt(block: suspend () -> Unit): String? =
    try { block(); null } catch (e: ApiException) { e.message }
