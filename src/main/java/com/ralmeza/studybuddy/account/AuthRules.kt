package com.ralmeza.studybuddy.account

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Pure auth rules: input validation, sign-in flow choice and friendly error copy. Free of Android
 * and networking.
 */
object AuthRules {
    const val MIN_PASSWORD = 8

    // Friendly sign-in copy.
    const val WRONG = "That email and password don't match. Try again."
    const val EXISTS = "This email has an account — sign in"

    val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    /**
     * How we sign in for this server's [AuthMethods]. Email-code wins when available; password-only
     * servers use password instead.
     */
    fun flowFor(m: AuthMethods): AuthFlow = when {
        // A server offering both gets email-code; one reporting neither still gets email-code.
        m.emailCode -> AuthFlow.EMAIL_CODE
        m.password -> AuthFlow.PASSWORD
        else -> AuthFlow.EMAIL_CODE
    }

    /** Auth-methods result -> usable methods. 404/405 means a legacy server; anything else unknown. */
    fun methodsOf(r: ApiResult<AuthMethods>): AuthMethods = when (r) {
        is ApiResult.Ok -> r.value
        is ApiResult.Err ->
            if (r.status == 404 || r.status == 405) AuthMethods.LEGACY else AuthMethods.UNKNOWN
        ApiResult.Offline -> AuthMethods.UNKNOWN
    }

    /**
     * Returns the first problem as user-facing text, or null when valid. Length and match checks
     * apply only when registering; a null confirm skips the match.
     */
    fun validate(email: String, password: String, confirm: String?, registering: Boolean): String? = when {
        !EMAIL.matches(email) -> "Enter a valid email address"
        password.isEmpty() -> "Enter your password"
        registering && password.length < MIN_PASSWORD -> "Use at least 8 characters for the password"
        registering && confirm != null && confirm != password -> "The two passwords are not the same"
        else -> null
    }

    /** Maps a server error to plain words a parent understands (no jargon, no raw server codes). */
    fun friendly(e: ApiResult.Err, registering: Boolean): String = when {
        e.status == 409 -> EXISTS
        e.status == 401 -> WRONG
        e.status == 429 -> "Too many tries. Please wait a few minutes and try again."
        // Generic 400s are sorted by words in the server message, password first.
        e.status == 400 && e.message.contains("password", ignoreCase = true) -> "Use at least 8 characters for the password"
        e.status == 400 && e.message.contains("email", ignoreCase = true) -> "Enter a valid email address"
        e.status == 400 -> if (registering) "Please check the email and password." else WRONG
        e.status >= 500 -> "Study Buddy's server had a problem. Try again soon."
        else -> e.message
            .replaceFirstChar { it.uppercase() }
    }

    /**
     * An expiry value, tolerated as epoch seconds, epoch milliseconds, or an ISO-8601 string.
     * Returns epoch ms, or 0 when it cannot be read.
     */
    fun expiresAtMs(raw: JsonPrimitive?): Long {
        if (raw == null) return 0L
        // Example: 1700000000 is in the band and becomes 1700000000000 ms; larger values are taken
        // as ms. 0 and negatives pass through.
        raw.longOrNull?.let { n ->
            // Seconds are ~1e9; accept a sane epoch-seconds band and normalise, else read as ms.
            return if (n in 1..99_999_999_999L) n * 1000 else n
        }
        // Non-integer numbers such as 1.5E9 also land here, fail both parses and give 0.
        val s = raw.content
        runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()?.let { return it }
        runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()?.let { return it }
        return 0L
    }
}
