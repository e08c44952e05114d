/*
 * Serializable turns for one homework and child, read from JSON key "transcript"; absent keys take
 * defaults.
 */
package com.ralmeza.studybuddy.history

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Transcript(
    val homeworkId: String = "", val childId: String = "",
    @SerialName("transcript") val turns: List<TranscriptTurn> = emptyList()
)
