/*
 * Sends and fetches a family's state over HTTP, wrapping it in a JSON envelope with appVersion and
 * payload fields. push and pull both check CloudSync.enabled, a non-null base URL and a non-blank
 * family id before any network work. Both run on the IO dispatcher and get their connection from
 * open, which sets timeouts, the JSON content type and the session's auth. Any failure becomes
 * false or null rather than an exception.
 */
package com.ralmeza.studybuddy.data

import com.ralmeza.studybuddy.account.AuthSession
import com.ralmeza.studybuddy.config.CloudSyncSetting
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** 向云端推送家庭状态、拉取最新状态。 */
class CloudSyncClient(private val setting: CloudSyncSetting, private val appVersion: String) {
    /**
     * ignoreUnknownKeys lets pull read responses with extra fields, and encodeDefaults keeps
     * default-valued FamilyState fields in the pushed payload.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** 以 PUT 写入当前家庭状态。未启用/无地址/请求失败时返回 false。 */
    suspend fun push(state: FamilyState): Boolean = withContext(Dispatchers.IO) {
        val baseUrl = setting.baseUrl
        if (!CloudSync.enabled(setting) || baseUrl == null || state.familyId.isBlank()) return@withContext false
        val body = JsonObject(buildMap {
            put("appVersion", JsonPrimitive(appVersion))
            put("payload", json.encodeToJsonElement(FamilyState.serializer(), state))
        })
        runCatching {
            val conn = open(CloudSync.familyUrl(baseUrl, state.familyId), "PUT")
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                // Reading responseCode sends the request, and only a 2xx status counts as success.
                conn.responseCode in 200..299
            } finally {
                conn.disconnect()
            }
        }.getOrDefault(false)
    }

    /** 拉取云端保存的状态（GET）。无数据/未启用/请求失败返回 null。 */
    suspend fun pull(familyId: String): FamilyState? = withContext(Dispatchers.IO) {
        val baseUrl = setting.baseUrl
        if (!CloudSync.enabled(setting) || baseUrl == null || familyId.isBlank()) return@withContext null
        runCatching {
            val conn = open(CloudSync.familyUrl(baseUrl, familyId), "GET")
            val text = try {
                // A non-2xx status returns null before the body is read, and the finally block
                // still disconnects.
                if (conn.responseCode !in 200..299) return@runCatching null
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            // A response with no object under payload yields null instead of a decode error.
            val payload = json.parseToJsonElement(text).jsonObject["payload"] as? JsonObject
                ?: return@runCatching null
            json.decodeFromJsonElement(FamilyState.serializer(), payload)
        }.getOrNull()
    }

    private fun open(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 15000; readTimeout = 15000
            setRequestProperty("Content-Type", "application/json")
            AuthSession.apply(this)
            // doOutput is set only for PUT, the one method that writes a request body.
            if (method == "PUT") doOutput = true
        }
}
