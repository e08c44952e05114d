package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

/** The chosen Study Buddy brain: the provider plus an optional encrypted personal API key. */
@Serializable
data class LlmChoice(
    val provider: String = "study_buddy",
    val encryptedKey: String? = null,
    val keyStatus: String = "none",
)
