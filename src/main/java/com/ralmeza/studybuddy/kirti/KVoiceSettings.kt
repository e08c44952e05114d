package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * Voice playback settings: which TTS engine is active, plus its locale,
 * pitch and speaking rate.
 */
@Serializable
data class KVoiceSettings(
    val engine: String = "android",
    val locale: String = "en-IN",
    val pitch: Float = 1.1f,
    val rate: Float = 0.95f,
)
