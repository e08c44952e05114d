package com.ralmeza.studybuddy.kirti

import com.ralmeza.studybuddy.kirti.voice.KirtiVoice

/** A KirtiVoice wrapper whose output can be muted and un-muted at runtime. While muted, speak
 *  stops the inner voice and completes at once, and enqueue fires its callbacks without speaking.
 *  stop, configure, setVolume and release always pass through. */
class MutableVoice(private val inner: KirtiVoice) : KirtiVoice {
    /**
     * Volatile because muting may be toggled on one thread while speak runs on another.
     */
    @Volatile var muted: Boolean = false
    override fun speak(text: String, onDone: () -> Unit) {
        // Stopping the inner voice cuts off speech already playing. onDone fires at once so
        // callers waiting on completion carry on.
        if (muted) { inner.stop(); onDone() } else inner.speak(text, onDone)
    }
    override fun enqueue(text: String, onStart: () -> Unit, onDone: () -> Unit) {
        // Both callbacks fire immediately and in order, start then done.
        if (muted) { onStart(); onDone() } else inner.enqueue(text, onStart, onDone)
    }
    override fun stop() = inner.stop()
    override fun configure(settings: KVoiceSettings) = inner.configure(settings)
    override fun setVolume(volume: Float) = inner.setVolume(volume)
    override fun release() = inner.release()
}
