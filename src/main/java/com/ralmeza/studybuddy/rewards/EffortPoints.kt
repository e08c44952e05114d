package com.ralmeza.studybuddy.rewards

/**
 * Effort points for a completed session.
 *
 *   base (still trying)            5
 *   per turn attempted             +2
 *   asked for help (any)           +3
 *   passed the session             +10
 */
object EffortPoints {
    private const val BASE = 5
    private const val PER_ATTEMPT = 2
    private const val HELP_BONUS = 3
    private const val PASS_BONUS = 10

    /**
     * @param states   the child's turns' interactionState strings
     * @param passed   the pass/fail signal, or null when not gradeable
     * @param helpUsed help requests spent this session (0 == none)
     */
    fun forSession(states: List<String>, passed: Boolean?, helpUsed: Int): Int {
        val attempted = states.count { it == "ATTEMPT" || it == "INDEPENDENT_CHECK" }
        // Example: three attempts, a pass and some help give 5 + 6 + 10 + 3 = 24.
        var pts = BASE + PER_ATTEMPT * attempted
        // Ungradeable sessions (null) get no pass bonus, the same as a fail.
        if (passed == true) pts += PASS_BONUS
        if (helpUsed > 0) pts += HELP_BONUS
        return pts
    }
}
