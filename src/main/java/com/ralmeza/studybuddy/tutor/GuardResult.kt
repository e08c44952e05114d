package com.ralmeza.studybuddy.tutor

/**
 * Sealed, so a `when` over results covers both cases without an else branch.
 */
sealed class GuardResult {
    data class Allowed(val text: String) : GuardResult()

    /** The model revealed the answer. The caller must discard the model's text. */
    data object Rejected : GuardResult()
}
