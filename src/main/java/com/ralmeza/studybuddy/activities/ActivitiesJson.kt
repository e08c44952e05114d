package com.ralmeza.studybuddy.activities

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lenient parsing of activity responses. Accepts both camelCase and snake_case field names,
 * and flattens the `data` object to a plain `Map<String,String>`.
 */
object ActivitiesJson {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** The JSON array carried by [text] — the body itself or `{"activities": [...]}`. */
    fun list(text: String): List<ServerActivity> {
        // Malformed JSON throws here instead of returning an empty list.
        val element = json.parseToJsonElement(text)
        val array = element as? JsonArray
            ?: (element as? JsonObject)?.get("activities") as? JsonArray
            ?: return emptyList()
        return array.mapNotNull { (it as? JsonObject)?.let(::one) }
    }

    /** A create response: the bare document or `{"activity": {...}}`. */
    fun created(text: String): ServerActivity? {
        val element = json.parseToJsonElement(text)
        val obj = element as? JsonObject ?: return null
        // If "activity" is absent or not an object, the whole body is read as the document.
        val doc = obj["activity"] as? JsonObject ?: obj
        return one(doc)
    }

    /**
     * JsonNull is itself a JsonPrimitive whose content is the text "null", so it is filtered out
     * here; a missing field and a JSON null both give null.
     */
    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private fun one(o: JsonObject): ServerActivity? {
        // An object without an id yields null, so list() skips it and created() returns null.
        val id = str(o, "id") ?: return null
        return ServerActivity(
            id = id,
            clientId = str(o, "clientId") ?: str(o, "client_id") ?: "",
            type = str(o, "type") ?: ActivityTypes.DRAWING.id,
            title = str(o, "title") ?: "",
            createdAt = str(o, "createdAt") ?: str(o, "created_at") ?: "",
            imageUrl = str(o, "imageUrl") ?: str(o, "image_url"),
            data = flat(o["data"]),
        )
    }

    /**
     * Flatten the `data` object to `Map<String,String>`: a primitive keeps its content, a
     * nested element becomes its JSON text, and JSON nulls are dropped.
     */
    fun flat(e: JsonElement?): Map<String, String> {
        val obj = e as? JsonObject ?: return emptyMap()
        // Example: {"a":"x","b":3,"c":{"d":1}} gives a=x, b=3, c={"d":1}.
        return obj.mapNotNull { (k, v) ->
            val s = when (v) {
                is JsonNull -> null
                is JsonPrimitive -> v.content
                else -> v.toString()
            } ?: return@mapNotNull null
            k to s
        }.toMap()
    }
}
