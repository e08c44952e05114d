package com.ralmeza.studybuddy.history

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Pure parsing for the UX3 history payloads. Deliberately lenient: payloads may mix SQL-null
 * strings, int/float scores, and absent fields, so every field read tolerates absence/mistyping.
 */
object HistoryJson {

    /**
     * Unknown keys are ignored, and nulls sent for non-null fields fall back to their defaults.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    /** History rows, either as a bare array or under `homework`, `items` or `conversations`. */
    fun rows(text: String): List<HistoryRow> =
        unwrap(text, "homework", "items", "conversations")
            .mapNotNull { (it as? JsonObject)?.let { obj -> row(obj) } }

    /**
     * Parse ONE row from an object using the SAME tolerant field reads as [rows] (id from
     * `id`|`homeworkId`; title/status default ""; score from score|percent; count() arrays/primitives).
     * Returns null when no id is present. [rows] funnels through this so there is ONE row schema.
     */
    fun row(o: JsonObject): HistoryRow? {
        // Rows with neither id are dropped by rows, and a numeric id becomes its text.
        val id = str(o, "id") ?: str(o, "homeworkId") ?: return null
        return HistoryRow(
            id = id,
            childId = str(o, "childId").orEmpty(),
            title = str(o, "title").orEmpty(),
            subject = str(o, "subject"),
            status = str(o, "status").orEmpty(),
            createdAt = str(o, "createdAt"),
            score = dbl(o, "score") ?: dbl(o, "percent"),
            total = dbl(o, "total"),
            tab = str(o, "tab"),
            lastActivityAt = str(o, "lastActivityAt") ?: str(o, "updatedAt"),
            turns = count(o["turns"]),
            childTurns = count(o["childTurns"]),
            attempts = count(o["attempts"]),
            offTopicCount = count(o["offTopicCount"]) ?: count(o["offTopic"]) ?: 0,
            // Any object (even {}) or non-blank string counts as decided; null, blank and arrays do not.
            decided = when (val d = o["decision"]) {
                is JsonObject -> true
                is JsonPrimitive -> d.isString && d.content.isNotBlank()
                else -> false
            },
        )
    }

    /** Homework detail transcript. */
    fun transcript(text: String): Transcript {
        val root = json.parseToJsonElement(text)
        // Bare-array fallback ({child,transcript} object is also accepted below).
        if (root is JsonArray) {
            // All fields except the turns keep their defaults.
            return Transcript(
                turns = json.decodeFromJsonElement(ListSerializer(TranscriptTurn.serializer()), root),
            )
        }
        // An object may nest the transcript under `transcript`; otherwise the object itself is decoded.
        val obj = root as? JsonObject ?: return Transcript()
        // When `transcript` is an array rather than an object, obj itself is decoded and the array
        // fills that field.
        val candidate = (obj["transcript"] as? JsonObject) ?: obj
        return json.decodeFromJsonElement(Transcript.serializer(), candidate)
    }

    /** Off-topic items, either as a bare array or under `offtopic`, `offTopic` or `items`. */
    fun offTopic(text: String): List<OffTopicItem> =
        json.decodeFromJsonElement(
            ListSerializer(OffTopicItem.serializer()),
            JsonArray(unwrap(text, "offtopic", "offTopic", "items")),
        )

    /**
     * The first listed key holding an array wins, and keys with other values are skipped.
     * Malformed text throws instead of returning an empty list.
     */
    private fun unwrap(text: String, vararg keys: String): List<JsonElement> =
        when (val el = json.parseToJsonElement(text)) {
            is JsonArray -> el
            is JsonObject -> keys.firstNotNullOfOrNull { (el[it] as? JsonArray) } ?: emptyList()
            else -> emptyList()
        }

    /**
     * A quoted string is kept even when it reads "null". A bare JSON null gives null, numbers and
     * booleans give their text, and objects and arrays give null.
     */
    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.let { if (it.isString || it.content != "null") it.content else null }

    private fun dbl(o: JsonObject, k: String): Double? = (o[k] as? JsonPrimitive)?.doubleOrNull

    /**
     * An array gives its size, 2.9 gives 2, true gives 1 and false gives 0. JSON null, objects and
     * absent keys give null.
     */
    private fun count(e: JsonElement?): Int? = when (e) {
        is JsonArray -> e.size
        is JsonPrimitive -> e.intOrNull ?: e.doubleOrNull?.toInt() ?: e.booleanOrNull?.let { if (it) 1 else 0 }
        else -> null
    }
}
