/*
 * Gives Compose a disposal hook that releases the voice when the enclosing effect leaves
 * composition.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.DisposableEffectResult
import com.ralmeza.studybuddy.kirti.voice.KirtiVoice

internal class VoiceDisposable(private val voice: KirtiVoice) : DisposableEffectResult {
    override fun dispose() = voice.release()
}
