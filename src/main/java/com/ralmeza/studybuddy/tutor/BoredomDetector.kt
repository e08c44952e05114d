package com.ralmeza.studybuddy.tutor

/**
 * Watches the session for disengagement.
 *
 * The detector is pure and clock-free: the caller reports turns and silence durations,
 * and the detector only decides what they mean.
 *
 * A break is offered when the child has been silent for at least the silence limit, or
 * has gone a set number of turns running without progress.
 */
class BoredomDetector(
    private val noProgressTurnLimit: Int = 2,
    private val silenceLimitMs: Long = 20_000,
) {
    private var noProgressRun = 0

    /**
     * Record one child turn. Pass whether the engine judged it progress.
     * Returns true when a break should be offered now.
     */
    fun onChildTurn(madeProgress: Boolean): Boolean {
        // Any progress turn clears the run; with the default limit, two non-progress turns in a
        // row offer a break.
        noProgressRun = if (madeProgress) 0 else noProgressRun + 1
        return shouldOfferBreak()
    }

    /** Record how long the child has been silent. Returns true when a break should be offered. */
    fun onSilence(silentMs: Long): Boolean = silentMs >= silenceLimitMs || shouldOfferBreak()

    /**
     * Only the turn run is stored; silence is reported fresh each call.
     */
    fun reset() {
        noProgressRun = 0
    }

    /**
     * onSilence also checks this, so a pending run offers a break on any silence report.
     */
    private fun shouldOfferBreak(): Boolean = noProgressRun >= noProgressTurnLimit
}
