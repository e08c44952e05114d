/*
 * Wraps a REST backend as a Job81Api. Each public method builds a path from URL-encoded segments,
 * sends it through call on the IO dispatcher, and decodes the returned text inside parse. call
 * turns transport failures and non-2xx responses into KirtiApiException, and parse wraps decoding
 * failures the same way. Nothing is shared between requests except the constructor's base URL and
 * auth hook.
 */
package com.ralmeza.studybuddy.kirti

import com.ralmeza.studybuddy.account.AuthSession
import com.ralmeza.studybuddy.data.CrashLog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class HttpJob81Api(
    private val baseUrl: String?,
    private val auth: (HttpURLConnection) -> Unit = AuthSession::apply,
) : Job81Api {

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private suspend fun call(
        method: String,
        path: String,
        body: JsonElement? = null,
        readMs: Int = 15_000,
    ): String = withContext(Dispatchers.IO) {
        val base = baseUrl?.trimEnd('/') ?: throw KirtiApiException(0, "not_configured")
        val conn = try {
            (URL(base + "/api" + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = readMs
                setRequestProperty("Accept", "application/json")
                // auth runs after the fixed headers, so it can add to or replace them.
                auth(this)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
        } catch (e: Exception) {
            // A malformed URL or a failure while opening the connection becomes code 0 with no
            // error key.
            throw KirtiApiException(0, null, e)
        }
        try {
            if (body != null) {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode completes the exchange, so any request body must already be
            // written by this point.
            val code = conn.responseCode
            // The query string is dropped, so "/insights/children/a?from=x" is logged as "GET
            // /api/insights/children/a -> 200".
            CrashLog.crumb("http", "$method /api${path.substringBefore('?')} -> $code")
            if (code !in 200..299) {
                // Reading the error body is best-effort: a missing stream or a read failure passes
                // null to errorOf.
                val err = runCatching {
                    conn.errorStream?.bufferedReader()?.use { it.readText() }
                }.getOrNull()
                throw KirtiApiException(code, KirtiJson.errorOf(err))
            }
            conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: KirtiApiException) {
            throw e
        } catch (e: Exception) {
            throw KirtiApiException(0, null, e)
        } finally {
            conn.disconnect()
        }
    }

    // Any body-parse failure reads as a uniform error at the call site.
    private inline fun <T> parse(block: () -> T): T = try {
        block()
    } catch (e: KirtiApiException) {
        throw e
    } catch (e: Exception) {
        // Code 200 marks an exchange that succeeded at the HTTP level but whose body could not be
        // decoded.
        throw KirtiApiException(200, "bad_body", cause = e)
    }

    override suspend fun insights(childId: String, from: String, to: String) = parse {
        Job81Json.insights(call("GET", "/insights/children/${enc(childId)}?from=${enc(from)}&to=${enc(to)}"))
    }

    override suspend fun overrideQuestion(homeworkId: String, questionId: String, note: String?) = parse {
        Job81Json.question(
            call(
                "POST",
                "/kirti/homework/${enc(homeworkId)}/questions/${enc(questionId)}/override",
                buildJsonObject {
                    put("correct", true)
                    put("by", "parent")
                    // A null or blank note is left out of the body entirely.
                    if (!note.isNullOrBlank()) put("note", note)
                },
            ),
        )
    }

    override suspend fun undoOverride(homeworkId: String, questionId: String) = parse {
        Job81Json.question(
            call("DELETE", "/kirti/homework/${enc(homeworkId)}/questions/${enc(questionId)}/override"),
        )
    }

    override suspend fun songs(childId: String?) = parse {
        Job79Json.songs(
            call(
                "GET",
                "/kirti/songs" + (childId?.let { "?childId=${enc(it)}" } ?: ""),
                readMs = 10_000,
            ),
        )
    }

    override suspend fun songEvent(songId: String, childId: String?, kind: String, channel: String?) = parse {
        Job81Json.songEvent(
            call(
                "POST",
                "/kirti/songs/${enc(songId)}/events",
                buildJsonObject {
                    // Null optional fields are omitted from the JSON rather than sent as null.
                    childId?.let { put("childId", it) }
                    put("kind", kind)
                    channel?.let { put("channel", it) }
                },
                readMs = 10_000,
            ),
        )
    }
}
