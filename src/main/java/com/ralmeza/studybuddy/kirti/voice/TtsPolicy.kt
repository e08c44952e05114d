package com.ralmeza.studybuddy.kirti.voice

import com.ralmeza.studybuddy.data.Mascot

import java.security.MessageDigest

/**
 * Pure decision logic for the server voice, testable without Android.
 */
class TtsPolicy(
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    /** True while server calls are allowed; flips false on 503/404/401/403, and
     * after repeated slow or server-side failures, until cooldown passes. */
    fun useServer(): Boolean = clock() >= offUntil

    private var offUntil = 0L

    private var slow = 0

    /** A success clears the failure streak. */
    fun ok() { slow = 0 }

    // A 503 sets a ten-minute pause without touching the slow streak.
    fun failed(code: Int) {
        when (code) {
            // Server off, route missing or unauthorized: long pause.
            503, 404, 401, 403 -> offUntil = clock() + OFF_MS
            // Unreachable, rate-limited or server errors: short pause after repeated failures.
            0, 429, in 500..Int.MAX_VALUE -> {
                slow++
                if (slow >= MAX_SLOW) {
                    offUntil = clock() + SLOW_OFF_MS
                    // The streak restarts with the pause, so after cooldown two fresh failures are
                    // needed; for example, two 500s give a two-minute pause.
                    slow = 0
                }
            }
        }
    }

    companion object {
        const val MAX_CHARS = 400
        const val OFF_MS = 600_000L
        const val MAX_SLOW = 2
        const val SLOW_OFF_MS = 120_000L

        /** Device cache key: sha256(voice|trimmed text) as lowercase hex. */
        fun key(voice: String, text: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest("$voice|${text.trim()}".toByteArray())
                .joinToString("") { "%02x".format(it) }

        /** The boy mascot speaks as buddy, the other as bloom. */
        fun voiceFor(mascot: Mascot) = if (mascot == Mascot.BOY) "buddy" else "bloom"
    }
}
