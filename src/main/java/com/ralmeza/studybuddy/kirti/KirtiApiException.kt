package com.ralmeza.studybuddy.kirti

import java.io.IOException

/**
 * Api failure; [friendly] gives a short message to show instead of a stack trace.
 */
class KirtiApiException(
    val code: Int,            // 0 = network unreachable; otherwise the http status
    val error: String?,       // server error code when present, e.g. "limit_reached"
    cause: Throwable? = null,
) : IOException(buildString {
    /**
     * The message text is for logs; the ui uses friendly instead.
     */
    append("Kirti API ")
    append(if (code == 0) "unreachable" else "HTTP $code")
    if (error != null) append(": $error")
}, cause) {

    /** True when the weekly quota is exhausted — parent needs to recharge. */
    val limitReached: Boolean
        get() = code == 402 || error == "limit_reached"

    /** A short, kid-safe / parent-friendly line for the ui. */
    val friendly: String
        get() = when {
            // Checks run in order and the first match wins, so an exhausted quota or a server
            // error code takes priority over the plain status checks below.
            limitReached -> "This week's talk time is used up. Ask a grown-up to recharge."
            error == "teacher_unavailable" -> "Your buddy is resting right now. Please try again in a little while."
            // Code 0 is the network-unreachable case and has no http status.
            code == 0 -> "Can't reach Study Buddy's server. Check the internet and try again."
            code == 401 || code == 403 -> "Please sign in again as the parent."
            code == 404 -> "That homework was not found."
            else -> "Something went wrong (${error ?: "HTTP $code"}). Please try again."
        }
}
