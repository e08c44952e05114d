/*
 * Turns each account operation (email sign-in, logout, reauth, child deletion and restore,
 * profile) into one JSON request through the shared call method, which runs on the IO dispatcher,
 * builds the URL from baseUrl, "/api" and the path, and adds the bearer header when a token is
 * given. A 2xx body goes to a per-endpoint parse lambda built from the companion's JsonObject
 * readers. Other statuses become ApiResult.Err through errorOf, and IOExceptions become
 * ApiResult.Offline. Calls share no state beyond the Json instance.
 */
package com.ralmeza.studybuddy.account

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * API client for the account endpoints, speaking JSON over the JDK's
 * HttpURLConnection.
 *
 * The bearer [token] is passed per call, so the client itself holds no
 * session state.
 */
class HttpAccountApi(private val baseUrl: String) : AccountApi {

    private val json = Json { ignoreUnknownKeys = true }

    // ----- auth ------------------------------------------------------------

    override suspend fun startEmail(email: String): ApiResult<StartResult> {
        val body = buildJsonObject { put("email", email) }
        // A missing or non-integer resendInSec falls back to 30 seconds. devCode stays null unless
        // the server sends it as a string.
        return call("POST", "/auth/email/start", null, body) { o ->
            StartResult(
                resendInSec = o.int("resendInSec") ?: 30,
                devCode = o.str("devCode"),
            )
        }
    }

    override suspend fun verifyEmail(
        email: String,
        code: String,
        deviceFamilyId: String?,
    ): ApiResult<LoginResult> {
        val body = buildJsonObject {
            put("email", email)
            put("code", code)
            // A null or blank id leaves the key out entirely, so the server never sees an empty
            // deviceFamilyId.
            if (!deviceFamilyId.isNullOrBlank()) put("deviceFamilyId", deviceFamilyId)
        }
        return call("POST", "/auth/email/verify", null, body) { o -> o.login(email) }
    }

    /**
     * The empty object still makes call send a request body. The parse lambda ignores the reply
     * and yields Unit.
     */
    override suspend fun logout(token: String): ApiResult<Unit> =
        call("POST", "/auth/logout", token, JsonObject(emptyMap())) {}

    override suspend fun reauth(token: String, code: String): ApiResult<String> {
        val body = buildJsonObject { put("code", code) }
        // A 2xx reply without a string reauthToken still gives Ok, but with an empty string.
        return call("POST", "/auth/reauth", token, body) { o -> o.str("reauthToken").orEmpty() }
    }

    // ----- child lifecycle -------------------------------------------------

    override suspend fun deleteChild(
        token: String,
        childId: String,
        reauthToken: String,
    ): ApiResult<DeletionInfo> {
        // The id is form-encoded, so "a/b" becomes "a%2Fb" and stays a single path segment.
        val path = "/children/${enc(childId)}/delete"
        val body = buildJsonObject { put("reauthToken", reauthToken) }
        return call("POST", path, token, body) { it.deletion() }
    }

    override suspend fun restoreChild(token: String, childId: String): ApiResult<Unit> =
        call("POST", "/children/${enc(childId)}/restore", token, JsonObject(emptyMap())) {}

    override suspend fun pendingDeletions(token: String): ApiResult<List<DeletionInfo>> =
        call("GET", "/children/deleted", token, null) { o ->
            (o["pending"] as? JsonArray)?.mapNotNull { it as? JsonObject }?.map { it.deletion() }.orEmpty()
        }

    override suspend fun deletionStatus(token: String, childId: String): ApiResult<DeletionStatus> =
        call("GET", "/children/${enc(childId)}/deletion", token, null) { o ->
            when (o.str("status")) {
                "pending" -> DeletionStatus.Pending
                "restored" -> DeletionStatus.Restored
                "purged" -> DeletionStatus.Purged
                else -> DeletionStatus.None
            }
        }

    // ----- profile ---------------------------------------------------------

    override suspend fun getProfile(token: String): ApiResult<ParentProfile> =
        call("GET", "/profile", token, null) { it.profile() }

    override suspend fun updateMobile(token: String, mobile: String?): ApiResult<ParentProfile> {
        // Null is sent as an empty string, so the mobile key is always present in the body.
        val body = buildJsonObject { put("mobile", mobile ?: "") }
        return call("PUT", "/profile", token, body) { it.profile() }
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // ----- transport -------------------------------------------------------

    internal suspend fun <T> call(
        method: String,
        path: String,
        token: String?,
        body: JsonObject?,
        parse: (JsonObject) -> T,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(baseUrl.trimEnd('/') + "/api" + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            // For a GET there is no body to write, so reading the status code is what sends the
            // request.
            val code = conn.responseCode
            // errorStream may be null, for example when the reply has no body. The null-safe read
            // then yields empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty, malformed or non-object body becomes an empty object. The parse lambdas
            // and errorOf then fall back to their defaults instead of failing.
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrDefault(JsonObject(emptyMap()))
            if (code in 200..299) ApiResult.Ok(parse(obj)) else errorOf(code, obj)
        } catch (_: IOException) {
            // Network failures are reported as Offline instead of crashing.
            ApiResult.Offline
        } finally {
            // Runs on success, error and Offline paths alike, so every connection is released.
            conn?.disconnect()
        }
    }

    /**
     * A 503 reply without a string "error" field gives the message "Something went wrong (503)".
     * retryInSec prefers resendInSec over retryInSec. reauthRequired is false unless the server
     * sends a JSON boolean.
     */
    companion object {
        /** Map a non-2xx response to an [ApiResult.Err]. */
        fun errorOf(status: Int, o: JsonObject): ApiResult.Err = ApiResult.Err(
            status = status,
            message = o.str("error") ?: "Something went wrong ($status)",
            retryInSec = o.int("resendInSec") ?: o.int("retryInSec"),
            attemptsLeft = o.int("attemptsLeft"),
            reauthRequired = (o["reauthRequired"] as? JsonPrimitive)?.booleanOrNull ?: false,
            purgeAt = o.long("purgeAt"),
        )

        /**
         * Only JSON strings count, so a numeric value such as 5 reads as null rather than "5".
         */
        internal fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
        private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull

        /** A sign-in answer; the expiry may come as epoch seconds, epoch ms or ISO-8601. */
        internal fun JsonObject.login(email: String): LoginResult = LoginResult(
            token = str("token").orEmpty(),
            familyId = str("familyId").orEmpty(),
            email = str("email") ?: email,
            isNew = (this["isNew"] as? JsonPrimitive)?.booleanOrNull ?: false,
            expiresAt = AuthRules.expiresAtMs(this["expiresAt"] as? JsonPrimitive),
        )

        /**
         * A missing childId becomes an empty string, and a missing or non-long purgeAt becomes 0.
         */
        private fun JsonObject.deletion(): DeletionInfo =
            DeletionInfo(childId = str("childId").orEmpty(), childName = str("childName"), purgeAt = long("purgeAt") ?: 0L)

        private fun JsonObject.profile(): ParentProfile =
            ParentProfile(email = str("email").orEmpty(), mobile = str("mobile"))
    }
}
