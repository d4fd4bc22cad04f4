/*
 * Stand-in for the OrderApp REST server, which can't be had here: a small JDK HttpServer on
 * 127.0.0.1 with in-memory state, seeded at start and changed by what the app sends. Each area
 * registers its routes (and any seeded accounts it needs) in its own *Routes.kt file, through a
 * StubServer extension called from init below. Run: see README ("server replacement").
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import website.orderapp.core.AccountType
import website.orderapp.core.Profile
import website.orderapp.core.TokenPair

val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

/** A failure answered as the server's error body: {"error", "message", "fields"}. */
class Fail(val status: Int, val error: String?, message: String, val fields: Map<String, String> = emptyMap()) :
    Exception(message)

class Account(
    val id: String,
    var email: String,
    var password: String,
    var fullName: String,
    val roles: MutableList<AccountType>,
    /** "email_unconfirmed", "account_disabled" or null: what signing in answers instead of tokens. */
    var blocked: String? = null,
) {
    var version = 1
    /** Per-area state, made on first use: `account.part { DriverState() }`. */
    val parts = HashMap<Any, Any>()
    inline fun <reified T : Any> part(make: () -> T): T = parts.getOrPut(T::class) { make() } as T
    fun profile() = Profile(id, fullName, email, roles.first(), roles.toList(), version)
}

class World {
    val accounts = mutableListOf<Account>()
    /** Access token -> (account id, expiry in ms); refresh token -> account id. */
    val access = HashMap<String, Pair<String, Long>>()
    val refresh = HashMap<String, String>()
    /** How long an access token lives; -Dstub.tokenSeconds, 15 minutes by default. */
    var tokenSeconds = System.getProperty("stub.tokenSeconds")?.toLong() ?: 900L
    var nextId = 100
    val parts = HashMap<Any, Any>()
    inline fun <reified T : Any> part(make: () -> T): T = parts.getOrPut(T::class) { make() } as T

    fun id(prefix: String) = "$prefix${nextId++}"
    fun account(email: String) = accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun byId(id: String) = accounts.firstOrNull { it.id == id }

    fun tokens(a: Account): TokenPair {
        val token = UUID.randomUUID().toString()
        val renew = UUID.randomUUID().toString()
        access[token] = a.id to System.currentTimeMillis() + tokenSeconds * 1000
        refresh[renew] = a.id
        return TokenPair(token, renew, tokenSeconds, a.profile())
    }

    fun endSessions(a: Account) {
        access.values.removeAll { it.first == a.id }
        refresh.values.removeAll { it == a.id }
    }
}

class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val params: Map<String, String>,
    val body: ByteArray,
    val contentType: String?,
    val token: String?,
    val world: World,
) {
    val text get() = body.toString(Charsets.UTF_8)
    fun p(name: String) = params.getValue(name)

    /** The signed-in account; 401 when the token is missing, unknown or expired. */
    val user: Account by lazy {
        val (id, until) = token?.let { world.access[it] } ?: throw Fail(401, "unauthorized", "Please sign in.")
        if (until < System.currentTimeMillis()) throw Fail(401, "token_expired", "Your session has expired.")
        world.byId(id) ?: throw Fail(401, "unauthorized", "Please sign in.")
    }

    inline fun <reified T> body(): T = json.decodeFromString<T>(text)
}

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

inline fun <reified T> ok(value: T, status: Int = 200) = Reply(status, json.encodeToString(value).toByteArray())
fun ok(element: JsonElement) = Reply(200, element.toString().toByteArray())
fun empty() = Reply(204, ByteArray(0))

class StubServer(val world: World = World()) {
    private class Route(val method: String, val pattern: Regex, val names: List<String>, val handle: (Call) -> Reply)
    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null

    /** A route; `{name}` in the path matches one segment, read with call.p("name"). */
    fun route(method: String, path: String, handle: (Call) -> Reply) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        routes += Route(method, Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)")), names, handle)
    }

    init {
        seedAccounts()
        // Each area's routes, one line each (e.g. authRoutes()), in its own *Routes.kt file.
        selfieRoutes()
        shopRoutes()
        profileRoutes()
        addressRoutes()
        jobsRoutes()
        driverRoutes()
        authRoutes()
        inboxRoutes()
        pushRoutes()
        coreCallsRoutes()
    }

    private fun seedAccounts() {
        world.accounts += Account("d1", "driver@orderapp.test", "driver123", "Dana Driver", mutableListOf(AccountType.DRIVER))
        world.accounts += Account("c1", "customer@orderapp.test", "customer123", "Cory Customer", mutableListOf(AccountType.CUSTOMER))
    }

    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex ->
            val reply = try {
                val path = ex.requestURI.rawPath
                val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    val (k, v) = (it.split('=', limit = 2) + "")
                    URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
                }
                val found = routes.firstNotNullOfOrNull { r ->
                    r.pattern.matchEntire(path)?.takeIf { r.method == ex.requestMethod }?.let { r to it }
                } ?: throw Fail(404, "not_found", "Nothing at ${ex.requestMethod} $path.")
                val (route, match) = found
                val call = Call(
                    ex.requestMethod, path, query,
                    route.names.zip(match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap(),
                    ex.requestBody.readBytes(), ex.requestHeaders.getFirst("Content-Type"),
                    ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "), world,
                )
                synchronized(world) { route.handle(call) }
            } catch (f: Fail) {
                Reply(f.status, buildJsonObject {
                    f.error?.let { put("error", it) }
                    put("message", f.message)
                    if (f.fields.isNotEmpty()) putJsonArray("fields") {
                        f.fields.forEach { (k, v) -> addJsonObject { put("field", k); put("message", v) } }
                    }
                }.toString().toByteArray())
            }
            ex.responseHeaders.add("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
            ex.close()
        }
        server.start()
        http = server
        return server.address.port
    }

    fun stop() = http?.stop(0)
}

fun main() {
    val server = StubServer()
    val port = server.start(System.getProperty("port")?.toInt() ?: 8080)
    println("OrderApp server replacement at http://127.0.0.1:$port")
    println("Sign-ins:")
    server.world.accounts.forEach { println("  ${it.email} / ${it.password} (${it.roles.joinToString()}${it.blocked?.let { b -> ", $b" } ?: ""})") }
}
