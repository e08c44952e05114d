/*
 * Serializable teacher profile pairing a display name with voice settings; decoding falls back to
 * the declared defaults for any missing field.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KTeacher(
    val name: String = "Buddy",
    val voice: KVoiceSettings = KVoiceSettings()
)
