/*
 * Turns each listening-model state into the one status sentence VoiceEngineRow shows; the when has
 * no else branch, so a new state needs its own case here.
 */
package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.voice.VoskModelState

internal object VoiceEngineText {
    /**
     * Both counts truncate: a fraction of 0.426 shows 42%, and a done of 5,500,000 shows 5 MB.
     */
    fun line(s: VoskModelState): String = when (s) {
        is VoskModelState.Ready -> "Listening is ready (works offline)."
        is VoskModelState.Downloading ->
            // Percentage when the total size is known, otherwise megabytes received so far.
            s.fraction?.let { "Getting listening ready… ${(it * 100).toInt()}%" }
                ?: "Getting listening ready… ${s.done / (1024 * 1024)} MB"
        is VoskModelState.Unpacking -> "Getting listening ready… almost done."
        is VoskModelState.Failed -> "Listening could not download yet (${s.message}). It will try again."
        // Missing and Queued share the waiting text.
        VoskModelState.Missing, VoskModelState.Queued -> "Getting listening ready… waiting for the internet."
    }
}
