package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.DisposableEffectResult

import com.ralmeza.studybuddy.kirti.voice.KirtiVoice

/** Releases [voice] when the effect leaves composition. */
class VoiceReleaser(private val voice: KirtiVoice) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so each voice is
     * released once.
     */
    override fun dispose() = voice.release()
}
