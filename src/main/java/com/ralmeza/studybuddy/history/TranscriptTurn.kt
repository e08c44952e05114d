package com.ralmeza.studybuddy.history

import kotlinx.serialization.Serializable

/**
 * One turn of a study session transcript.
 */
@Serializable
data class TranscriptTurn(
    val at: String? = null,
    val who: String = "kirti",
    val text: String = "",
    val questionId: String? = null,
    val inputMode: String? = null,
    val mode: String = "main",
    val offTopic: Boolean = false,
    val cached: Boolean = false,
) {
    // True when the speaker is the child, compared case-insensitively.
    val fromChild: Boolean get() = who.equals("child", ignoreCase = true)
}
