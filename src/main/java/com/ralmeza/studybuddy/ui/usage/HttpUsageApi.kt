/*
 * Implements the usage endpoints by building JSON bodies or query strings and funnelling every
 * request through call. call resolves the URL under baseUrl plus "/api", applies fixed headers and
 * then the auth hook, writes any body, and returns the response text for the JSON parser. Every
 * failure surfaces as UsageApiException: HTTP errors carry their status code and error body, while
 * a missing baseUrl or any transport error uses code 0.
 */
package com.ralmeza.studybuddy.ui.usage

import com.ralmeza.studybuddy.account.AuthSession
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * [UsageApi] over the backend: `GET /usage`, `POST /usage/voice` and
 * `POST /usage/recharge-request`, with request auth applied via [AuthSession] by default.
 * Uses only JDK [HttpURLConnection] + kotlinx.serialization.
 */
class HttpUsageApi(
    private val baseUrl: String?,
    private val auth: (HttpURLConnection) -> Unit = AuthSession::apply,
) : UsageApi {
    override suspend fun usage(childId: String?): KUsage {
        // A null childId sends no query string; otherwise the id is form-encoded, so "a b" becomes
        // "a+b".
        val cid = childId?.let { "?childId=${enc(it)}" } ?: ""
        return UsageJson.usage(call("GET", "/usage$cid", null))
    }

    override suspend fun reportVoice(
        childId: String?,
        homeworkId: String?,
        sttSec: Double,
        ttsSec: Double,
    ): KUsage {
        val json =
            buildJsonObject {
                // childId is always written, as JSON null when absent, unlike homeworkId, which is
                // left out.
                put("childId", childId)
                if (homeworkId != null) put("homeworkId", homeworkId)
                put("sttSec", sttSec)
                put("ttsSec", ttsSec)
            }
        return UsageJson.usage(call("POST", "/usage/voice", json))
    }

    override suspend fun rechargeRequest(
        childId: String?,
        note: String?,
    ) {
        val json =
            buildJsonObject {
                if (childId != null) put("childId", childId)
                // Blank notes such as "  " are dropped, so the body may be just {}.
                if (!note.isNullOrBlank()) put("note", note)
            }
        // The response text is discarded; only failures reach the caller.
        call("POST", "/usage/recharge-request", json)
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private suspend fun call(method: String, path: String, body: JsonObject?): String =
        withContext(Dispatchers.IO) {
            // A null baseUrl fails with code 0 before any connection is opened.
            val root = baseUrl ?: throw UsageApiException(0, null)
            try {
                val conn = URL("${root.trimEnd('/')}/api$path").openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.connectTimeout = 15_000
                conn.readTimeout = 20_000
                conn.setRequestProperty("Accept", "application/json")
                // Auth runs before the body is written, since request headers cannot change once
                // the connection is connected.
                auth(conn)
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                // Once the request starts, the connection is always released.
                try {
                    if (body != null) {
                        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    }
                    val code = conn.responseCode
                    // Any 2xx returns the raw body; other codes throw with the error body, or null
                    // if reading it fails.
                    return@withContext if (code in 200..299) {
                        conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    } else {
                        throw UsageApiException(code, runCatching { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } }.getOrNull())
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: UsageApiException) {
                throw e
            } catch (e: Exception) {
                // Timeouts, I/O and malformed-URL errors all become code 0 with the cause kept.
                throw UsageApiException(0, null, e)
            }
        }
}
