package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * A payload without status decodes with status set to "marking".
 */
@Serializable
data class KAttemptCreated(
    val attemptId: String,
    val status: String = "marking",
)
