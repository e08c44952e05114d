package com.ralmeza.studybuddy.account

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Forgot-password rules and messages, with no Android imports.
 */
object ForgotRules {

    /** Forgot codes are 6 digits. */
    const val CODE_LEN = 6

    /** The success line once the password is reset. */
    const val CHANGED_SIGN_IN = "Your password is changed. Tap Sign in to continue with the new password."

    /** The "code wrong or expired" line. */
    const val WRONG_CODE = "That code is wrong or has expired. Check the newest email and try again."

    // The fallback applies when the field is missing or not an int.
    private fun parseForgotInt(obj: JsonObject, key: String): Int? =
        (obj[key] as? JsonPrimitive)?.intOrNull

    /** Build a ForgotResult from the JSON returned by the API. */
    fun parseForgot(o: JsonObject): ForgotResult = ForgotResult(
        expiresInSec = parseForgotInt(o, "expiresInSec") ?: 1800,
        resendInSec = parseForgotInt(o, "resendInSec") ?: 60,
        devCode = (o["devCode"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.ifBlank { null },
    )

    /** The post-send message. */
    fun sentMessage(email: String, expiresInSec: Int): String {
        // This rounds up to whole minutes and never gives less than 1. For example, 1800 gives 30,
        // 61 gives 2, and 0 gives 1.
        val minutes = (expiresInSec.coerceAtLeast(60) + 59) / 60
        return "If an account exists for $email, we sent a $CODE_LEN-digit code and a link. " +
            "It works for $minutes minutes."
    }

    /** Returns an error message, or null when the step is valid and may be submitted. */
    fun validateReset(code: String, newPassword: String, confirm: String): String? = when {
        // Char.isDigit also accepts Unicode digits outside 0-9.
        code.length != CODE_LEN || !code.all { it.isDigit() } ->
            "Enter the $CODE_LEN-digit code from the email"
        newPassword.length < AuthRules.MIN_PASSWORD -> "Use at least 8 characters for the password"
        confirm != newPassword -> "The two passwords are not the same"
        else -> null
    }

    fun waitText(sec: Int?): String = when {
        sec == null || sec <= 0 -> "Please wait a few minutes and try again."
        // Waits under 90 seconds show seconds. Longer waits round up to minutes, so 90 gives 2 and
        // 121 gives 3.
        sec < 90 -> "Please wait $sec seconds and try again."
        else -> "Please wait ${(sec + 59) / 60} minutes and try again."
    }

    /** Map a send-code failure to plain words. */
    fun forgotError(e: ApiResult.Err): String = when (e.status) {
        429 -> "Too many requests. ${waitText(e.retryInSec)}"
        400 -> "Enter a valid email address"
        404, 405 -> "Password reset isn't available yet. Please try again after the next update."
        else -> if (e.status >= 500) "Study Buddy's server had a problem. Try again soon."
                else e.message.replaceFirstChar { it.uppercase() }
    }

    /**
     * A 400 counts as a code error if its message mentions "code" or the server sent attemptsLeft.
     */
    fun isCodeError(e: ApiResult.Err): Boolean =
        e.status == 400 && (e.message.contains("code", ignoreCase = true) || e.attemptsLeft != null)

    /** Map a reset failure to plain words, counting the attempts left. */
    fun resetError(e: ApiResult.Err): String {
        // 429 is checked first, so a rate limit is never reported as a wrong code.
        if (e.status == 429) return "Too many tries. ${waitText(e.retryInSec)}"
        if (isCodeError(e)) {
            return when (e.attemptsLeft) {
                null -> WRONG_CODE
                0 -> "That code is wrong or has expired, and it can't be used again. Ask for a new code."
                1 -> "$WRONG_CODE 1 try left."
                else -> "$WRONG_CODE ${e.attemptsLeft} tries left."
            }
        }
        // Other 400s forward the server's own message as a sentence.
        if (e.status == 400 && e.message.isNotBlank()) {
            val msg = e.message.replaceFirstChar { it.uppercase() }
            // A full stop is added unless the message already ends with one.
            return if (msg.endsWith(".")) msg else "$msg."
        }
        return if (e.status >= 500) "Study Buddy's server had a problem. Try again soon."
               else e.message.replaceFirstChar { it.uppercase() }
    }
}
