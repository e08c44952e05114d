package com.ralmeza.studybuddy.history

import java.io.IOException

/**
 * The error type callers see from [HistoryApi].
 *
 * [code] is the HTTP status, or 0 when the server could not be reached. 401/403 ask the parent
 * to sign in again; 404/405 mean the server does not offer the history endpoints yet.
 */
class HistoryApiException(
    val code: Int,
    cause: Throwable? = null,
) : IOException(
    when (code) {
        /**
         * Status 0 means no response at all, so the message names no HTTP code.
         */
        0 -> "History API unreachable"
        else -> "History API HTTP $code"
    },
    cause,
) {
    /** UI-facing wording — plain and calm; used where the raw status would confuse a parent. */
    val friendly: String
        get() = when (code) {
            0 -> "Can't reach Study Buddy's server. Check the internet and try again."
            401 -> "Please sign in again as the parent."
            403 -> "Please sign in again as the parent."
            // Statuses not listed here, including 5xx, fall through to the generic text that shows
            // the code.
            404, 405 -> "This needs the newer Study Buddy server. It will show here once it is updated."
            else -> "Something went wrong (HTTP $code). Please try again."
        }
}
