package com.ralmeza.studybuddy.kirti.voice

/**
 * Decides when the child has finished speaking. Speech opens with the first non-empty partial; it goes on
 * while the partial changes or the mic level stays at speech loudness, and ends after [END_SILENCE_MS]
 * without either. Times are offsets in ms into the fed audio.
 */
class EndpointDetector {
    /** True from the first partial of an utterance until [reset]. */
    var hasSpeech = false
        private set
    /** Offset of the last sign of speech. */
    var speechEndAt = 0L
        private set
    private var lastPartial = ""

    fun onLevel(level: Float, offsetMs: Long) {
        if (hasSpeech && level >= SPEECH_LEVEL) speechEndAt = offsetMs
    }

    fun onPartial(partial: String, offsetMs: Long) {
        if (partial.isEmpty()) return
        if (!hasSpeech || partial != lastPartial) speechEndAt = offsetMs
        hasSpeech = true
        lastPartial = partial
    }

    fun shouldFinalize(offsetMs: Long): Boolean = hasSpeech && offsetMs - speechEndAt >= END_SILENCE_MS

    fun reset() {
        hasSpeech = false
        speechEndAt = 0L
        lastPartial = ""
    }

    companion object {
        /** Meter level (0..1 over -50..-10 dBFS) that counts as speech: -30 dBFS. */
        const val SPEECH_LEVEL = 0.5f
        const val END_SILENCE_MS = 900L
    }
}
