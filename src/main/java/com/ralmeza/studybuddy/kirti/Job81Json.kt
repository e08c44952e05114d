package com.ralmeza.studybuddy.kirti

/**
 * Decodes the insights, override and song-event responses with the shared [KirtiJson] config.
 */
object Job81Json {
    private val json get() = KirtiJson.json

    fun insights(text: String): KInsights = json.decodeFromString(KInsights.serializer(), text)

    fun encodeInsights(i: KInsights): String = json.encodeToString(KInsights.serializer(), i)

    fun question(text: String): KQuestion = json.decodeFromString(KQuestion.serializer(), text)

    fun songEvent(text: String): KSongEventReply = json.decodeFromString(KSongEventReply.serializer(), text)
}
