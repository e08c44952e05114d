package com.ralmeza.studybuddy.kirti

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Turns stream event payloads and single-shot turns into [KStreamEvent]s.
 */
object KirtiStreams {

    /** Parses a sentence event; null when its text is blank or the data can't be parsed. */
    fun sentence(data: String): KStreamEvent.Sentence? = kotlin.runCatching {
        val o = KirtiJson.json.parseToJsonElement(data) as JsonObject
        val text = (o["text"] as? JsonPrimitive)?.content?.trim().orEmpty()
        // A missing or non-integer "i" falls back to index 0.
        if (text.isEmpty()) null else KStreamEvent.Sentence((o["i"] as? JsonPrimitive)?.intOrNull ?: 0, text)
    }.getOrNull()

    fun done(data: String): KStreamEvent.Done {
        // Unlike sentence, a payload that is not a JSON object or fails KTurn decoding throws
        // here.
        val o = KirtiJson.json.parseToJsonElement(data) as JsonObject
        val turn = KirtiJson.json.decodeFromJsonElement(KTurn.serializer(), o)
        // Timings are optional; unparseable ones are dropped.
        val timings = (o["timings"] as? JsonObject)?.let {
            kotlin.runCatching { KirtiJson.json.decodeFromJsonElement(KTimings.serializer(), it) }.getOrNull()
        }
        return KStreamEvent.Done(turn, timings, true)
    }

    /**
     * Runs [block] once, splits its [KTurn.say] into sentences and emits them, waiting [sentenceDelayMs]
     * between sentences when it is positive, then emits [KStreamEvent.Done].
     */
    fun fromTurn(
        sentenceDelayMs: Long = 0L,
        block: suspend () -> KTurn,
    ): Flow<KStreamEvent> = flow {
        // The flow is cold, so each collection runs block again.
        val turn = block()
        for ((i, s) in Sentences.split(turn.say).withIndex()) {
            // The pause only comes between sentences: three sentences at 500 ms wait 1000 ms in
            // total.
            if (sentenceDelayMs > 0L && i > 0) delay(sentenceDelayMs)
            emit(KStreamEvent.Sentence(i, s))
        }
        // Done is emitted even when say splits into no sentences.
        emit(KStreamEvent.Done(turn))
    }
}
