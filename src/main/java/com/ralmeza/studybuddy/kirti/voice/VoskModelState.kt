package com.ralmeza.studybuddy.kirti.voice

import java.io.File

sealed class VoskModelState {
    /** Not downloaded / not loadable. */
    data object Missing : VoskModelState()

    /** Download requested, not started yet. */
    data object Queued : VoskModelState()

    data class Downloading(val done: Long, val total: Long) : VoskModelState() {
        /**
         * Null when the total size is unknown (not positive); otherwise clamped to 0..1 even if
         * done exceeds total.
         */
        val fraction: Float?
            get() = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else null
    }

    /** Files downloaded; unpacking. */
    data object Unpacking : VoskModelState()

    /** Model available in [dir]. */
    data class Ready(val dir: File) : VoskModelState()

    data class Failed(val message: String) : VoskModelState()
}
