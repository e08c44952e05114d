/*
 * Sends per-child activity requests to a configured server and turns the replies into
 * ServerActivity values or raw bytes. Each public method builds a path under root, URL-encoding
 * the child id and any other ids, then calls raw. raw does the work on the IO dispatcher: it opens
 * the connection, applies the auth callback, writes an optional JSON body and reads the response.
 * Every failure, including a missing base URL, surfaces as KirtiApiException, where code 0 means
 * no HTTP status was received.
 */
package com.ralmeza.studybuddy.activities

import com.ralmeza.studybuddy.account.AuthSession
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiJson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * [ActivitiesApi] over HttpURLConnection, signing requests via [AuthSession].
 * All calls are per-child.
 */
class HttpActivitiesApi(
    private val baseUrl: String?,
    private val auth: (HttpURLConnection) -> Unit = AuthSession::apply,
) : ActivitiesApi {

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun root(childId: String) = "/api/kirti/children/${enc(childId)}/activities"

    /** Raw request returning the body bytes; non-2xx → KirtiApiException with the server error code. */
    private suspend fun raw(method: String, path: String, body: String?, timeoutMs: Int): ByteArray =
        withContext(Dispatchers.IO) {
            // The check sits inside the IO block, so a missing base URL fails each call with code
            // 0 and "not_configured".
            val base = baseUrl ?: throw KirtiApiException(0, "not_configured")
            // Every path starts with "/", so trailing slashes are trimmed to avoid a double slash;
            // base "h/" plus "/api" gives "h/api".
            val url = base.trimEnd('/') + path
            val conn = try {
                (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = 15_000
                    readTimeout = timeoutMs
                    // Auth runs before the body is written, because HttpURLConnection rejects
                    // header changes once the output stream is opened.
                    auth(this)
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    }
                }
            } catch (e: Exception) {
                // Setup errors are wrapped with code 0 and no error code, and the original
                // exception is kept as the cause.
                throw KirtiApiException(0, null, e)
            }
            try {
                if (body != null) {
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // Only the part before "?" is logged, so limit and type values stay out of the
                // crumb.
                CrashLog.crumb("http", "$method ${path.substringBefore('?')} -> $code")
                if (code !in 200..299) {
                    // Reading the error body is best-effort, so a missing or unreadable stream
                    // passes null to errorOf.
                    val err = runCatching {
                        conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    }.getOrNull()
                    throw KirtiApiException(code, KirtiJson.errorOf(err))
                }
                conn.inputStream.use { it.readBytes() }
            } catch (e: Exception) {
                // An existing KirtiApiException is rethrown unchanged, so the HTTP status from the
                // non-2xx branch is not replaced by code 0.
                throw if (e is KirtiApiException) e else KirtiApiException(0, null, e)
            } finally {
                // The connection is disconnected on both success and failure.
                conn.disconnect()
            }
        }

    override suspend fun create(
        childId: String, type: String, clientId: String, title: String,
        pngBase64: String?, data: Map<String, String>,
    ): ServerActivity {
        val body = buildJsonObject {
            put("type", type)
            put("clientId", clientId)
            // A null image is left out.
            put("title", title)
            if (pngBase64 != null) put("imagePng", pngBase64)
            putJsonObject("data") { for ((k, v) in data) put(k, v) }
        }
        // Create gets a 60 s read timeout because its body may carry a base64 image, while the
        // other calls use 30 s.
        val bytes = raw("POST", root(childId), body.toString(), timeoutMs = 60_000)
        // If the reply cannot be parsed, the call reports "bad_response" with code 0.
        return ActivitiesJson.created(bytes.toString(Charsets.UTF_8))
            ?: throw KirtiApiException(0, "bad_response")
    }

    override suspend fun list(childId: String, type: String?, limit: Int): List<ServerActivity> {
        // For example, childId "a b", limit 20 and type "quiz" give
        // ".../children/a+b/activities?limit=20&type=quiz".
        val q = buildString {
            append(root(childId)); append("?limit="); append(limit)
            if (type != null) { append("&type="); append(enc(type)) }
        }
        val bytes = raw("GET", q, null, timeoutMs = 30_000)
        return ActivitiesJson.list(bytes.toString(Charsets.UTF_8))
    }

    override suspend fun image(imageUrl: String): ByteArray {
        // A relative image URL gets a leading slash so that it joins the base URL, but it is not
        // encoded.
        val path = if (imageUrl.startsWith("/")) imageUrl else "/$imageUrl"
        return raw("GET", path, null, timeoutMs = 30_000)
    }

    override suspend fun delete(childId: String, id: String) {
        // The response body is discarded, so only a non-2xx status or a transport error makes the
        // call fail.
        raw("DELETE", "${root(childId)}/${enc(id)}", null, timeoutMs = 30_000)
    }
}
