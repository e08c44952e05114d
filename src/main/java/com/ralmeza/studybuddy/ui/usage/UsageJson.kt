/*
 * Decodes usage JSON with one lenient parser: usage() unwraps an optional usage wrapper, and
 * limitReached() spots a limit_reached error and forces blocked to true.
 */
package com.ralmeza.studybuddy.ui.usage

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object UsageJson {
    val json = Json {
        // Unknown keys are skipped and bad values fall back to defaults, so extra fields don't
        // break decoding.
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    /** `{usage:{…}}` → 用量（容忍裸对象）。 */
    fun usage(text: String): KUsage {
        // A non-object root, such as an array, gives a default KUsage; unparseable text still
        // throws.
        val root = json.parseToJsonElement(text) as? JsonObject ?: return json.decodeFromJsonElement(KUsage.serializer(), JsonObject(emptyMap()))
        val node = (root["usage"] as? JsonObject) ?: root
        return json.decodeFromJsonElement(KUsage.serializer(), node)
    }

    /** `{error:"limit_reached", usage:{…}}` → 已达上限标记；非该体或解析失败返回 null。 */
    fun limitReached(text: String?): KUsage? = runCatching {
        if (text == null) return@runCatching null
        val root = json.parseToJsonElement(text) as? JsonObject ?: return@runCatching null
        // Only the exact string limit_reached counts; with no usage object, pct becomes
        // UsageRules.BLOCK_PCT.
        if ((root["error"] as? JsonPrimitive)?.content != "limit_reached") return@runCatching null
        ((root["usage"] as? JsonObject)?.let { json.decodeFromJsonElement(KUsage.serializer(), it) }
            ?: KUsage(pct = UsageRules.BLOCK_PCT)).copy(blocked = true)
    }.getOrNull()
}
