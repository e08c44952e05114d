package com.ralmeza.studybuddy.account

import com.ralmeza.studybuddy.account.HttpAccountApi.Companion.login
import com.ralmeza.studybuddy.account.HttpAccountApi.Companion.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * API client for the password-account endpoints, on the same JSON transport as [HttpAccountApi]
 * (URL `{base}/api{path}`, JSON in and out, errors as `{error, retryInSec|resendInSec,
 * attemptsLeft}`).
 *
 *   GET  /auth/methods          -> {password, emailCode, google}
 *   POST /auth/password/login    {email, password}                  -> {token, familyId, email, isNew, expiresAt}
 *   POST /auth/password/register {email, password, deviceFamilyId?} -> {token, familyId, email, isNew, expiresAt}
 *                                                                      (409 when the email has an account)
 *   POST /auth/password/forgot   {email}                            -> {expiresInSec, resendInSec, devCode?}
 *   POST /auth/password/reset    {email, code, newPassword}         -> {email}
 *                                                                      (400 {error, attemptsLeft} for a wrong code)
 */
class HttpPasswordAuthApi(baseUrl: String) : PasswordAuthApi {

    private val http = HttpAccountApi(baseUrl)

    override suspend fun methods(): ApiResult<AuthMethods> =
        http.call("GET", "/auth/methods", null, null) { o ->
            AuthMethods(
                password = o.bool("password"),
                emailCode = o.bool("emailCode"),
                google = o.bool("google"),
            )
        }

    override suspend fun login(email: String, password: String): ApiResult<LoginResult> {
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
        }
        return http.call("POST", "/auth/password/login", null, body) { it.login(email) }
    }

    override suspend fun register(email: String, password: String, deviceFamilyId: String?): ApiResult<LoginResult> {
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
            // Left out rather than sent empty, as with the email-code verify.
            if (!deviceFamilyId.isNullOrBlank()) put("deviceFamilyId", deviceFamilyId)
        }
        return http.call("POST", "/auth/password/register", null, body) { it.login(email) }
    }

    override suspend fun forgot(email: String): ApiResult<ForgotResult> {
        val body = buildJsonObject { put("email", email) }
        return http.call("POST", "/auth/password/forgot", null, body) { ForgotRules.parseForgot(it) }
    }

    override suspend fun reset(email: String, code: String, newPassword: String): ApiResult<String> {
        val body = buildJsonObject {
            put("email", email)
            put("code", code)
            put("newPassword", newPassword)
        }
        return http.call("POST", "/auth/password/reset", null, body) { it.str("email").orEmpty() }
    }

    private fun JsonObject.bool(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
}
