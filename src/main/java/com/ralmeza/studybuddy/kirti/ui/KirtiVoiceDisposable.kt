package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.DisposableEffectResult
import com.ralmeza.studybuddy.kirti.voice.KirtiVoice

/**
 * A [DisposableEffectResult] that stops the supplied [KirtiVoice] session.
 */
class KirtiVoiceDisposable(private val voice: KirtiVoice) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so the voice
     * session stops then.
     */
    override fun dispose() = voice.stop()
}
