package com.ralmeza.studybuddy.tutor

/**
 * Decides whether a transcript is clear enough to act on, or needs a confirm-retry.
 */
object ConfidenceGate {
    const val THRESHOLD = 0.8

    /**
     * Exactly 0.8 passes; only strictly lower confidence asks for a retry.
     */
    fun needsConfirmation(confidence: Double) = confidence < THRESHOLD
}
