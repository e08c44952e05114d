/*
 * Sealed stream events: Done carries a turn with optional timings, while Sentence carries indexed
 * text.
 */
package com.ralmeza.studybuddy.kirti

sealed class KStreamEvent {
    data class Done(
        val turn: KTurn,
        val timings: KTimings? = null,
        val streamed: Boolean = false,
    ) : KStreamEvent()

    data class Sentence(val i: Int, val text: String) : KStreamEvent()
}
