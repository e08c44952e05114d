package com.ralmeza.studybuddy.data

import kotlinx.serialization.json.Json

/**
 * Encodes / imports `FamilyState` as JSON (`encodeDefaults = true`), ignoring unknown keys
 * so documents carrying extra fields still decode.
 */
object BackupCodec {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Default-valued fields are written too.
     */
    fun encode(state: FamilyState): String =json.encodeToString(FamilyState.serializer(), state)

    /** Null when the text isn't a valid FamilyState JSON doc (corrupt / foreign file). */
    fun decode(text: String): FamilyState? = runCatching {
        
        // Malformed or wrongly shaped JSON throws here; runCatching turns that into null.
        json.decodeFromString(FamilyState.serializer(), text)
    }.getOrNull()
}
