package com.ralmeza.studybuddy.kirti.voice

import com.ralmeza.studybuddy.kirti.KVoiceSettings

/** Kirti's speech output. [speak] replaces whatever is playing; [enqueue] plays after it. */
interface KirtiVoice {
    fun speak(text: String, onDone: () -> Unit)
    fun enqueue(text: String, onStart: () -> Unit, onDone: () -> Unit)
    fun stop()
    fun configure(settings: KVoiceSettings)
    /** Playback volume in [0..1]. */
    fun setVolume(volume: Float)
    fun release()
}
