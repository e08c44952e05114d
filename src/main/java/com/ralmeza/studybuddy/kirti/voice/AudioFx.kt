package com.ralmeza.studybuddy.kirti.voice

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor

/**
 * Reports which on-device audio effects (echo cancellation, noise suppression, gain control) are available.
 * Any failure while checking counts as unavailable.
 */
object AudioFx {
    /**
     * Each call queries the platform again, so summary makes three fresh checks, and an exception
     * reads as false.
     */
    fun aec(): Boolean = runCatching { AcousticEchoCanceler.isAvailable() }.getOrDefault(false)
    fun ns(): Boolean = runCatching { NoiseSuppressor.isAvailable() }.getOrDefault(false)
    fun agc(): Boolean = runCatching { AutomaticGainControl.isAvailable() }.getOrDefault(false)

    /** One-line summary, e.g. 'fx[aec=true ns=true agc=true]'. */
    fun summary(): String = "fx[aec=${aec()} ns=${ns()} agc=${agc()}]"
}
