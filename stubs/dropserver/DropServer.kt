/*
 * A small working replacement of the Drop server (the real one can't be had here), on the JDK's
 * HTTP server. It answers the API that DefaultApi calls from a data file of builds (builds.json
 * beside this file): update and build checks, private builds behind a session, the APK bytes at
 * each downloadUrl, and a plain stand-in of the device-code sign-in, whose codes are approved or
 * denied through POST /device as the person at the verification address would.
 *
 * Run alone: mvn -q compile exec:java -Dexec.mainClass=dropserver.DropServerKt [-Dexec.arguments=PORT]
 */
package dropserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * @param port the port on 127.0.0.1, or 0 to pick a free one.
 * @param signInAvailable whether POST /api/v1/sign-in starts a sign-in or answers 503.
 * @param signInLifetime how long a sign-in code stays valid.
 * @param pollInterval the seconds a client waits between polls.
 */
class DropServer(
    dataFile: File = File("stubs/builds.json"),
    port: Int = 0,
    private val signInAvailable: Boolean = true,
    private val signInLifetime: Duration = 10.minutes,
    private val pollInterval: Int = 1,
) {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val builds = data.getValue("builds").jsonArray.map { it.jsonObject }
    /** A channel that has ended, and the channel its users move to (or null). */
    private val endedChannels = data.getValue("endedChannels").jsonObject
    /** The logins that may see private builds. */
    private val members = data.getValue("members").jsonArray.map { it.jsonPrimitive.content }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val signIns = ConcurrentHashMap<String, SignIn>()
    /** Session token to login. */
    private val sessions = ConcurrentHashMap<String, String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private class SignIn(val userCode: String, val expiresAt: Instant) {
        @Volatile var login: String? = null
        @Volatile var denied = false
    }

    private class Reply(val status: Int, val body: JsonElement?)

    private class BadRequest(message: String) : Exception(message)

    fun start(): DropServer = apply {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=').decoded() to it.substringAfter('=', "").decoded() }
        val reply = try {
            if (exchange.requestMethod == "GET" && path.startsWith("/downloads/")) {
                return download(exchange, path.removePrefix("/downloads/"), query)
            }
            route(exchange.requestMethod, path, query, exchange)
        } catch (e: BadRequest) {
            Reply(400, error("bad_request", e.message))
        } catch (e: IllegalArgumentException) {
            // Unreadable JSON, numbers or instants.
            Reply(400, error("bad_request", e.message))
        }
        val bytes = reply.body?.toString()?.toByteArray() ?: ByteArray(0)
        if (reply.body != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun route(method: String, path: String, query: Map<String, String>, exchange: HttpExchange): Reply {
        val login = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.let { sessions[it] }
        return when {
            method == "GET" && path == "/api/v1/updates/check" -> checkForUpdate(query, login)
            method == "GET" && path.matches(Regex("/api/v1/builds/[^/]+/check")) ->
                checkBuild(path.split('/')[4], query, login)
            method == "POST" && path == "/api/v1/sign-in" -> startSignIn()
            method == "POST" && path == "/api/v1/sign-in/poll" -> {
                val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString())
                poll(body.jsonObject["signInId"]?.jsonPrimitive?.content ?: throw BadRequest("no signInId"))
            }
            method == "POST" && path == "/api/v1/sign-out" -> {
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                    ?.let { sessions.remove(it) }
                Reply(204, null)
            }
            method == "POST" && path == "/device" -> device(query)
            else -> Reply(404, error("not_found", "No $method $path."))
        }
    }

    /** The installed build a check describes, read from its query. */
    private class Installed(query: Map<String, String>) {
        val applicationId = query["applicationId"] ?: throw BadRequest("no applicationId")
        val channel = query["channel"] ?: throw BadRequest("no channel")
        val signerSha256 = query["signerSha256"] ?: throw BadRequest("no signerSha256")
        val versionCode = query["versionCode"]?.toInt() ?: throw BadRequest("no versionCode")
    }

    private fun checkForUpdate(query: Map<String, String>, login: String?): Reply {
        val installed = Installed(query)
        val ofApp = builds.filter { it.string("applicationId") == installed.applicationId }
        if (ofApp.isEmpty()) return Reply(404, error("unknown_product", "No app ${installed.applicationId}."))

        if (installed.channel in endedChannels) {
            val next = (endedChannels[installed.channel] as? JsonPrimitive)?.contentOrNull
                ?.let { channel -> newest(ofApp, channel) }
            next?.let { refusal(it, login) }?.let { return it }
            return Reply(200, buildJsonObject {
                put("status", "channel_ended")
                put("update", next?.let { update(it, installed) } ?: JsonNull)
            })
        }
        val newest = newest(ofApp, installed.channel)
            ?: return Reply(200, buildJsonObject { put("status", "up_to_date") })
        refusal(newest, login)?.let { return it }
        val status = when {
            reinstallReason(newest, installed) != null -> "reinstall_required"
            newest.int("versionCode") > installed.versionCode -> "update"
            else -> "up_to_date"
        }
        return Reply(200, buildJsonObject {
            put("status", status)
            if (status != "up_to_date") put("update", update(newest, installed))
        })
    }

    private fun checkBuild(buildId: String, query: Map<String, String>, login: String?): Reply {
        val installed = Installed(query)
        val build = builds.firstOrNull {
            it.string("buildId") == buildId && it.string("applicationId") == installed.applicationId
        } ?: return Reply(404, error("unknown_build", "No build $buildId."))
        if (build["deletedAt"] != null) {
            return Reply(200, buildJsonObject {
                put("status", "expired")
                put("expired", buildJsonObject {
                    for (key in listOf("buildId", "channel", "label", "versionName", "versionCode", "deletedAt")) {
                        put(key, build[key] ?: JsonNull)
                    }
                    put("buildUrl", "$url/builds/$buildId")
                })
            })
        }
        refusal(build, login)?.let { return it }
        val status = when {
            reinstallReason(build, installed) != null -> "reinstall_required"
            build.int("versionCode") == installed.versionCode -> "installed"
            build.string("channel") == installed.channel -> "update"
            else -> "install"
        }
        return Reply(200, buildJsonObject {
            put("status", status)
            if (status != "installed") put("update", update(build, installed))
        })
    }

    /** The newest build on [channel] that hasn't expired. */
    private fun newest(ofApp: List<JsonObject>, channel: String) =
        ofApp.filter { it.string("channel") == channel && it["deletedAt"] == null }
            .maxByOrNull { it.int("versionCode") }

    /** 403 for a private build: no_access for a login without access, sign_in_required without a session. */
    private fun refusal(build: JsonObject, login: String?): Reply? = when {
        build["private"]?.jsonPrimitive?.boolean != true -> null
        login == null -> Reply(403, error("sign_in_required", "Sign in to see this build."))
        login !in members -> Reply(403, error("no_access", "$login has no access to this build."))
        else -> null
    }

    private fun reinstallReason(build: JsonObject, installed: Installed): String? = when {
        build.string("signerSha256") != installed.signerSha256 -> "signer"
        build.int("versionCode") < installed.versionCode -> "version_code"
        else -> null
    }

    private fun update(build: JsonObject, installed: Installed): JsonObject {
        val bytes = build.string("content").toByteArray()
        val expiresAt = Clock.System.now() + 1.hours
        val buildId = build.string("buildId")
        return buildJsonObject {
            for (key in listOf("buildId", "channel", "label", "versionName", "versionCode", "uploadedAt",
                "headline", "commitSha", "pullRequest", "whatsNew")) {
                put(key, build[key] ?: JsonNull)
            }
            put("buildUrl", "$url/builds/$buildId")
            put("fileSize", bytes.size)
            put("fileSha256", sha256(bytes))
            put("downloadUrl", "$url/downloads/$buildId?expires=${expiresAt.toEpochMilliseconds()}")
            put("downloadUrlExpiresAt", expiresAt.toString())
            put("requiresReinstall", reinstallReason(build, installed))
        }
    }

    private fun download(exchange: HttpExchange, buildId: String, query: Map<String, String>) {
        val build = builds.firstOrNull { it.string("buildId") == buildId && it["deletedAt"] == null }
        val expires = query["expires"]?.toLongOrNull() ?: 0
        if (build == null || System.currentTimeMillis() > expires) {
            exchange.sendResponseHeaders(if (build == null) 404 else 410, -1)
            return
        }
        val bytes = build.string("content").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun startSignIn(): Reply {
        if (!signInAvailable) return Reply(503, error("sign_in_unavailable", "Sign-in is off."))
        val id = UUID.randomUUID().toString()
        val signIn = SignIn(
            userCode = UUID.randomUUID().toString().take(8).uppercase(),
            expiresAt = Clock.System.now() + signInLifetime,
        )
        signIns[id] = signIn
        return Reply(200, buildJsonObject {
            put("signInId", id)
            put("userCode", signIn.userCode)
            put("verificationUri", "$url/device")
            put("expiresAt", signIn.expiresAt.toString())
            put("interval", pollInterval)
        })
    }

    private fun poll(signInId: String): Reply {
        val signIn = signIns[signInId] ?: return Reply(404, error("unknown_sign_in", "No sign-in $signInId."))
        val login = signIn.login
        return Reply(200, buildJsonObject {
            when {
                signIn.denied -> put("status", "denied")
                login != null -> {
                    val token = UUID.randomUUID().toString()
                    sessions[token] = login
                    signIns.remove(signInId)
                    put("status", "signed_in")
                    put("token", token)
                    put("login", login)
                }
                Clock.System.now() >= signIn.expiresAt -> put("status", "expired")
                else -> {
                    put("status", "pending")
                    put("interval", pollInterval)
                }
            }
        })
    }

    /** What the person at the verification address does: action=approve&login=… or action=deny. */
    private fun device(query: Map<String, String>): Reply {
        val userCode = query["userCode"] ?: throw BadRequest("no userCode")
        val signIn = signIns.values.firstOrNull { it.userCode == userCode && Clock.System.now() < it.expiresAt }
            ?: return Reply(404, error("unknown_code", "No pending code $userCode."))
        when (query["action"]) {
            "approve" -> signIn.login = query["login"] ?: throw BadRequest("no login")
            "deny" -> signIn.denied = true
            else -> throw BadRequest("action is approve or deny")
        }
        return Reply(204, null)
    }

    private fun error(code: String, message: String?) = buildJsonObject {
        put("code", code)
        put("message", message)
    }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

    private fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int

    private fun String.decoded() = URLDecoder.decode(this, Charsets.UTF_8)

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

fun main(args: Array<String>) {
    val server = DropServer(port = args.firstOrNull()?.toInt() ?: 8080).start()
    println("Drop server replacement on ${server.url}")
}
