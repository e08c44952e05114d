package com.ralmeza.studybuddy.kirti

/**
 * Immutable UI state of one Kirti session.
 */
data class KirtiSessionState(
    val homeworkId: String,
    /** "main" by default. */
    val mode: String = "main",
    val phase: KirtiPhase = KirtiPhase.LOADING,

    /** The latest Kirti turn, if any. */
    val turn: KTurn? = null,
    val caption: String = "",
    val heard: String = "",
    val level: Float = 0f,
    /** Which listener is live; null when idle. */
    val listeningWith: String? = null,
    val quietHint: Boolean = false,
    val notice: String? = null,
    val error: String? = null,
    val fixupDone: Boolean = false,
    val streaming: Boolean = false,
    val latency: KirtiLatency? = null,
    val limitReached: Boolean = false,
    val cheers: Int = 0,
)
