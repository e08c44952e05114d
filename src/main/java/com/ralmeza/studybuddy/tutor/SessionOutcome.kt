package com.ralmeza.studybuddy.tutor

/**
 * How a practice session went.
 */
data class SessionOutcome(
    val passed: Boolean?,   // null when unknown
    val helpLevel: Int,
)
