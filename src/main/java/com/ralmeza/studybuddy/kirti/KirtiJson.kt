package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Single shared Json config for the backend.
 */
object KirtiJson {
    val json: Json = Json {
        ignoreUnknownKeys = true   // tolerate any extra/future fields from the backend
        // Lenient parsing also accepts unquoted keys and string values.
        isLenient = true
        coerceInputValues = true   // a null/odd value for a defaulted field falls back to the default
        explicitNulls = false      // omit null fields when serializing
    }

    fun homework(text: String): KHomework = json.decodeFromString(text)
    fun turn(text: String): KTurn = json.decodeFromString(text)
    fun teacher(text: String): KTeacher = json.decodeFromString(text)
    fun profile(text: String): KProfile = json.decodeFromString(text)
    fun created(text: String): KCreated = json.decodeFromString(text)
    fun attemptCreated(text: String): KAttemptCreated = json.decodeFromString(text)

    /**
     * Reads homework rows from `{ homework: [...] }` or `{ items: [...] }`; accepts a bare array too.
     */
    fun summaries(text: String): List<KHomeworkSummary> =
        json.decodeFromJsonElement(
            ListSerializer(KHomeworkSummary.serializer()),
            unwrapArray(text, "homework", "items"),
        )

    /** Reads memory rows from `{ memory: [...] }`, `{ items: [...] }` or a bare array. */
    fun memory(text: String): List<KMemoryItem> =
        json.decodeFromJsonElement(
            ListSerializer(KMemoryItem.serializer()),
            unwrapArray(text, "memory", "items"),
        )

    /**
     * A fix-up body with a `say` key is a corrective [KTurn]; anything else is a worksheet.
     * A body that is not a JSON object is rejected as `bad_body`.
     */
    @Throws(KirtiApiException::class)
    fun fixup(text: String): KFixupResult {
        // Status 200 marks a body that arrived but has the wrong shape, such as an array or a bare
        // value. Text that is not valid JSON fails inside parseToJsonElement with a serialization
        // error instead.
        val obj = json.parseToJsonElement(text) as? JsonObject ?: throw KirtiApiException(200, "bad_body")
        // Only the presence of the key matters, so `"say": null` still decodes as a turn.
        return if (obj.containsKey("say")) KFixupResult.Turn(json.decodeFromJsonElement(KTurn.serializer(), obj))
        else KFixupResult.Homework(json.decodeFromJsonElement(KHomework.serializer(), obj))
    }

    /**
     * Best-effort extraction of the server's `{ "error": "..." }` from an error body. Returns null on
     * anything else.
     */
    fun errorOf(text: String?): String? = try {
        // A null text, a non-object body, a missing key or a non-primitive value all end as null.
        text?.let { json.parseToJsonElement(it).jsonObject["error"]?.jsonPrimitive?.content }
    } catch (_: Throwable) {
        null
    }

    /** Builds a `pages` array of mime/base64 objects. */
    fun pagesBody(pages: List<KPageUpload>): JsonArray = buildJsonArray {
        for (p in pages) addJsonObject {
            put("mime", p.mime)
            put("base64", p.base64)
        }
    }

    /** Serializes a profile; null fields are omitted. */
    fun profileBody(p: KProfile): JsonObject =
        json.encodeToJsonElement(KProfile.serializer(), p) as JsonObject

    /** Pulls a JSON array out of either a bare array body or `{ key: [...] }`. */
    private fun unwrapArray(text: String, vararg keys: String): JsonElement {
        val el = json.parseToJsonElement(text)
        if (el is JsonArray) return el
        // A primitive body such as a bare string yields an empty list, not an error.
        val obj = el as? JsonObject ?: return JsonArray(emptyList())
        // Keys are tried in the given order, and a key holding a non-array is skipped. For
        // `{"homework": null, "items": [..]}`, the items array is returned.
        for (k in keys) obj[k]?.let { if (it is JsonArray) return it }
        return JsonArray(emptyList())
    }
}
