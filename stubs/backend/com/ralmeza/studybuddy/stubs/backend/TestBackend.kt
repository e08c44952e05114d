// Stand-in for the app's own backend, which can't be had here: an HTTPS server on a free loopback port
// (JDK com.sun.net.httpserver), in-memory state, answering the requests the app's clients send in the
// shapes they read. This file holds the start/stop API for tests, the router and the TLS set-up
// (a self-signed certificate made at start-up, trusted by this JVM's HttpsURLConnection).
// The app is pointed at it through ApiBaseOverride: ApiBaseOverride.save(context, TestBackend.start()).
package com.ralmeza.studybuddy.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

object TestBackend {
    private var server: HttpsServer? = null

    /** Everything the server holds; tests read it for assertions. Fresh on every [start]. */
    @Volatile var state = BackendState()
        private set

    /** The base URL while running, e.g. https://127.0.0.1:40123, else null. */
    @Volatile var base: String? = null
        private set

    /** Starts the server (if not running) with fresh state and returns its base URL. */
    @Synchronized
    fun start(): String {
        base?.let { return it }
        state = BackendState()
        val tls = Tls.context
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.httpsConfigurator = HttpsConfigurator(tls)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "test-backend").apply { isDaemon = true } }
        s.createContext("/") { ex -> Router.handle(ex) }
        s.start()
        server = s
        return "https://127.0.0.1:${s.address.port}".also { base = it }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        base = null
    }

    /** Start command: runs the server until the process ends and prints its base URL. */
    @JvmStatic
    fun main(args: Array<String>) {
        println(start())
        Thread.currentThread().join()
    }
}

/** A request as the handlers see it: method, decoded path segments, query, headers and JSON body. */
class Call(val method: String, val path: List<String>, val query: Map<String, String>, val ex: HttpExchange, val raw: ByteArray) {
    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(raw.decodeToString()).jsonObject }.getOrDefault(JsonObject(emptyMap()))
    }
    val params = HashMap<String, String>()
    fun param(name: String): String = params.getValue(name)
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()

    fun str(key: String): String? = (body[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    fun num(key: String): Double? = (body[key] as? JsonPrimitive)?.content?.toDoubleOrNull()
    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
}

/** What a handler answers. */
sealed class Reply(val status: Int) {
    class Body(status: Int, val json: JsonElement) : Reply(status)
    class Bytes(status: Int, val type: String, val bytes: ByteArray) : Reply(status)
    /** A text/event-stream: each pair is (event name, JSON data). */
    class Events(val events: List<Pair<String, JsonElement>>) : Reply(200)
}

fun ok(json: JsonElement = JsonObject(emptyMap())) = Reply.Body(200, json)
fun fail(status: Int, error: String, vararg more: Pair<String, JsonElement>) =
    Reply.Body(status, buildJsonObject { put("error", JsonPrimitive(error)); more.forEach { put(it.first, it.second) } })

/** Routes by method and path pattern ("{name}" matches one segment); one table for every client area. */
object Router {
    private class Route(val method: String, val pattern: List<String>, val handler: (Call) -> Reply)
    private val routes = ArrayList<Route>()

    fun route(method: String, pattern: String, handler: (Call) -> Reply) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    init {
        AccountRoutes.register(this)
        FamilyRoutes.register(this)
        KirtiRoutes.register(this)
        RewardsRoutes.register(this)
        Job81Routes.register(this)
        ActivitiesRoutes.register(this)
        UsageRoutes.register(this)
        HistoryRoutes.register(this)
    }

    fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestBody.readBytes()
            val segments = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val call = Call(ex.requestMethod, segments, query, ex, raw)
            val sameShape = routes.filter { it.pattern.size == segments.size && matches(it.pattern, segments, null) }
            val route = sameShape.firstOrNull { it.method == ex.requestMethod }
            when {
                route != null -> { matches(route.pattern, segments, call.params); synchronized(TestBackend.state) { route.handler(call) } }
                sameShape.isNotEmpty() -> fail(405, "method_not_allowed")
                else -> Reply.Body(404, JsonObject(emptyMap()))
            }
        } catch (e: Exception) {
            fail(500, e.toString())
        }
        TestBackend.state.log += "${ex.requestMethod} ${ex.requestURI} -> ${reply.status}"
        send(ex, reply)
    }

    private fun matches(pattern: List<String>, segments: List<String>, into: MutableMap<String, String>?): Boolean =
        pattern.indices.all { i ->
            val p = pattern[i]
            if (p.startsWith("{")) { into?.put(p.trim('{', '}'), segments[i]); true } else p == segments[i]
        }

    private fun send(ex: HttpExchange, reply: Reply) {
        when (reply) {
            is Reply.Body -> write(ex, reply.status, "application/json; charset=utf-8", reply.json.toString().toByteArray())
            is Reply.Bytes -> write(ex, reply.status, reply.type, reply.bytes)
            is Reply.Events -> {
                ex.responseHeaders.add("Content-Type", "text/event-stream")
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.use { out ->
                    reply.events.forEach { (name, data) ->
                        out.write("event: $name\ndata: $data\n\n".toByteArray())
                        out.flush()
                    }
                }
            }
        }
    }

    private fun write(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { if (bytes.isNotEmpty()) it.write(bytes) }
    }
}

/**
 * A self-signed certificate for 127.0.0.1, made once per JVM with the JDK's keytool. Its file is named
 * in a system property, so every class loader (Robolectric makes several) serves and trusts the same one.
 */
private object Tls {
    private const val PASS = "backend"
    private const val PROPERTY = "studybuddy.testBackend.keystore"
    val context: SSLContext by lazy {
        val file = synchronized(System.getProperties()) { System.getProperty(PROPERTY)?.let(::File) ?: generate() }
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS.toCharArray()) } }
        val trusted = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("backend", keys.getCertificate("backend"))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS.toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }

    private fun generate(): File {
        val file = File.createTempFile("test-backend", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val proc = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "backend", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "3650",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASS, "-keypass", PASS,
        ).redirectErrorStream(true).start()
        val out = proc.inputStream.bufferedReader().readText()
        check(proc.waitFor() == 0) { "keytool failed: $out" }
        System.setProperty(PROPERTY, file.path)
        return file
    }
}

/** Reads a JSON value as a string, number or boolean, or null. */
fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
