package com.ralmeza.studybuddy.kirti

import com.ralmeza.studybuddy.kirti.voice.KirtiVoice

/** Speaks every sentence at once, so a turn is spoken as soon as it is queued; keeps what was said. */
internal class InstantVoice : KirtiVoice {
    val said = mutableListOf<String>()
    override fun speak(text: String, onDone: () -> Unit) { said += text; onDone() }
    override fun enqueue(text: String, onStart: () -> Unit, onDone: () -> Unit) { said += text; onStart(); onDone() }
    override fun stop() {}
    override fun configure(settings: KVoiceSettings) {}
    override fun setVolume(volume: Float) {}
    override fun release() {}
}
