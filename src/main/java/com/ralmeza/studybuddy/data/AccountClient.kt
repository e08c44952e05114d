/*
 * Sends two JSON POSTs to the cloud-sync server through one private helper, post, which returns
 * the parsed response object or null. linkFamily reads a familyId from the reply, and
 * connectClassroom reads an items array whose entries are either objects with a title or bare
 * values. post gives null when sync is off, the base URL is missing, the status is not 2xx, or
 * anything throws, so callers only ever see null or NotConfigured for a failure. Both public calls
 * switch to Dispatchers.IO before touching the network.
 */
package com.ralmeza.studybuddy.data

import com.ralmeza.studybuddy.account.AuthSession
import com.ralmeza.studybuddy.config.ClassroomResult
import com.ralmeza.studybuddy.config.CloudSyncSetting
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Account calls of the app view model: links a Google sign-in to a family, and connects the
 * saved classroom account. Off (null / NotConfigured) when cloud sync is not enabled.
 */
class AccountClient(private val setting: CloudSyncSetting) {
    private val json = Json { ignoreUnknownKeys = true }

    /** POST /api/auth/google {idToken, familyId?} → the linked family id, or null on any failure. */
    suspend fun linkFamily(idToken: String, familyId: String?): String? = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("idToken", idToken)
            // Only a null familyId is left out; a blank one is still sent as it is.
            if (familyId != null) put("familyId", familyId)
        }
        // A missing, JSON-null or blank familyId gives null, the same answer as a failed request.
        post("/api/auth/google", body)?.get("familyId")?.jsonPrimitive?.contentOrNull?.ifBlank { null }
    }

    /** POST /api/classroom/connect {user, pass} → the titles of recent coursework. */
    suspend fun connectClassroom(user: String?, pass: String?): ClassroomResult = withContext(Dispatchers.IO) {
        // A blank user is refused here, but an empty pass is still sent; only a null pass counts
        // as not configured.
        if (user.isNullOrBlank() || pass == null) return@withContext ClassroomResult.NotConfigured
        val body = buildJsonObject {
            put("user", user)
            put("pass", pass)
        }
        // A failed call and a reply without an items array both give NotConfigured, so callers
        // cannot tell them apart.
        val items = post("/api/classroom/connect", body)?.get("items") as? JsonArray
            ?: return@withContext ClassroomResult.NotConfigured
        // Each item gives an object's primitive title, or the item itself when it is a primitive;
        // anything else and JSON nulls are dropped. Example: [{"title":"Fractions"}, "Spelling",
        // 3, {}] gives ["Fractions", "Spelling", "3"].
        ClassroomResult.Items(items.mapNotNull { item ->
            ((item as? JsonObject)?.get("title") as? JsonPrimitive ?: item as? JsonPrimitive)?.contentOrNull
        })
    }

    private fun post(path: String, body: JsonObject): JsonObject? {
        val baseUrl = setting.baseUrl
        // Null without a request when sync is disabled or no base URL is set.
        if (!CloudSync.enabled(setting) || baseUrl == null) return null
        return runCatching {
            // Trailing slashes are trimmed so that a base ending in "/" and a path starting with
            // "/" join with one slash.
            val conn = (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 15000; readTimeout = 15000; doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // The connection goes to AuthSession.apply before the body is written, so anything
                // it sets is part of this request.
                AuthSession.apply(this)
            }
            val text = try {
                // The body must be written before responseCode is read, because reading the status
                // sends the request.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                // A non-2xx status returns null without reading the error body; the finally block
                // still disconnects.
                if (conn.responseCode !in 200..299) return@runCatching null
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            // The reply must be a JSON object: an array or unparsable text throws inside
            // runCatching and becomes null.
            json.parseToJsonElement(text).jsonObject
        }.getOrNull()
    }
}
