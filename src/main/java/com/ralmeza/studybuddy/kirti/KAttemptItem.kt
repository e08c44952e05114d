package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * One question's mark within an attempt.
 */
@Serializable
data class KAttemptItem(
    val questionId: String,
    val childAnswer: String? = null,
    val correct: Boolean? = null,
    val confidence: Double? = null,
    val errorType: String? = null,
    val feedback: String? = null,
    val imageUrl: String? = null,
    val verdict: String? = null,
    val buddyVerdict: String? = null,
    val override: KOverride? = null,
)
