package com.ralmeza.studybuddy.tutor

import kotlin.math.roundToInt

/**
 * "On learning, not on marks."
 *
 * A pass earns less credit the more help the child needed, down to a floor; a fail earns none.
 */
object LearningScore {

    /** Least credit a pass can earn, however much help was used. */
    private const val MIN_CREDIT_FOR_PASS = 0.4

    /** Per rung of help used. */
    private const val CREDIT_LOST_PER_HELP_LEVEL = 0.15

    /** 0–100, or null when there is nothing to score yet. */
    fun score(outcomes: List<SessionOutcome>): Int? {
        // Outcomes with passed == null count in neither the credit nor the divisor.
        val decided = outcomes.filter { it.passed != null }
        if (decided.isEmpty()) return null
        // A pass at help level 2 earns 0.7; level 4 or higher hits the 0.4 floor. One such pass
        // plus one fail gives (0.7 + 0) / 2, which is 35.
        val credit = decided.sumOf { outcome ->
            if (outcome.passed != true) {
                0.0
            } else {
                (1.0 - CREDIT_LOST_PER_HELP_LEVEL * outcome.helpLevel)
                    .coerceAtLeast(MIN_CREDIT_FOR_PASS)
            }
        }
        return (100 * credit / decided.size).roundToInt()
    }
}
