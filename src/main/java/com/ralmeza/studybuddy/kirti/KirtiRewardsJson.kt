package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Tolerant extraction for the rewards payloads: pull exactly the field we render,
 * ignore everything else, and treat an unreadable part as absent.
 */
internal object KirtiRewardsJson {
    private val json get() = KirtiJson.json

    /** Decodes [el] with [s]; null, `JsonNull` or a decoding failure ⇒ null. */
    fun <T> safe(el: JsonElement?, s: KSerializer<T>): T? =
        if (el == null || el is JsonNull) null else runCatching { json.decodeFromJsonElement(s, el) }.getOrNull()

    /** The turn's rewards. Absent or corrupt ⇒ null. */
    fun rewards(t: KTurn?): KTurnRewards? = safe(t?.rewards, KTurnRewards.serializer())

    /**
     * The turn's gold/silver offer — only when it is positive.
     * Absent/unreadable/all-zero ⇒ null.
     */
    fun offer(t: KTurn?): KRewardsOffer? =
        safe(t?.rewardsOffer, KRewardsOffer.serializer())?.takeIf { it.gold > 0 || it.silver > 0 }

    /** A scene object; null when unreadable or its type is blank. */
    fun scene(el: JsonElement?): KScene? =
        safe(el, KScene.serializer())?.takeIf { it.type.isNotBlank() }

    private fun obj(text: String): JsonObject? =
        runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()

    /** The rewards summary — a nested `rewards` object, or the body itself. */
    fun summary(text: String): KRewards {
        // Unlike jackpot and heartbeat, a non-object body throws here instead of yielding null.
        val root = obj(text) ?: throw KirtiApiException(200, "bad_body")
        // A `rewards` value that is not an object falls back to the whole body. Decoding errors
        // are thrown, not swallowed.
        return json.decodeFromJsonElement(KRewards.serializer(), root["rewards"] as? JsonObject ?: root)
    }

    /** `{awards:[...]}` or `{items:[...]}`; a bare array is tolerated. Unreadable entries are skipped. */
    fun awards(text: String): List<KAward> {
        // Malformed text throws here. If `awards` is present but not an array, `items` is not
        // tried and the list is empty.
        val arr = when (val root = json.parseToJsonElement(text)) {
            is JsonArray -> root
            else -> (root as? JsonObject)?.get("awards") ?: (root as? JsonObject)?.get("items")
        } as? JsonArray ?: JsonArray(emptyList())
        return arr.mapNotNull { safe(it, KAward.serializer()) }
    }

    /** A jackpot — top-level `jackpot`, `rewards.jackpot`, or the flat body. */
    fun jackpot(text: String?): KJackpot? {
        if (text == null) return null
        // A `jackpot` value that is not an object falls through to the next shape.
        val root = obj(text) ?: return null
        (root["jackpot"] as? JsonObject)?.let { return safe(it, KJackpot.serializer()) }
        (root["rewards"] as? JsonObject)?.get("jackpot")?.let { if (it is JsonObject) return safe(it, KJackpot.serializer()) }
        // Tolerant fallback: treat as a jackpot only when it CLEARLY is one.
        return if (root.containsKey("state") || root.containsKey("activeSec"))
            safe(root, KJackpot.serializer()) else null
    }

    /** Heartbeat → event batch ({jackpot, coins, newAwards}); null if it carries none of them. */
    fun heartbeat(text: String?): KHeartbeat? {
        if (text == null) return null
        val root = obj(text) ?: return null
        // An undecodable heartbeat still goes on to the jackpot search instead of returning null.
        val hb = safe(root, KHeartbeat.serializer()) ?: KHeartbeat()
        // This is judged before the fallback, so a jackpot found only by the fallback doesn't
        // count here.
        val hasEcho = hb.jackpot != null || hb.coins != null || hb.newAwards.isNotEmpty()
        // Without a decoded jackpot, look for one elsewhere in the body.
        val fallback = if (hb.jackpot == null) jackpot(text) else null
        // A jackpot found elsewhere in the body is returned even when the heartbeat carries
        // nothing else.
        return if (fallback != null) hb.copy(jackpot = fallback) else if (hasEcho) hb else null
    }

    /** The stored maths objects. */
    fun mathsObjects(text: String): KMathsObjects {
        // Malformed text throws, and so does a failed object decode below.
        val el = json.parseToJsonElement(text)
        // A bare array (no `version`) → `{version:0, objects}`.
        if (el is JsonArray) {
            val objs = el.mapNotNull { safe(it, KMathsObject.serializer()) }
            return KMathsObjects(version = 0, objects = objs)
        }
        return json.decodeFromJsonElement(KMathsObjects.serializer(), el)
    }

    /** The drawing task — `{task:{…}}` (or bare) → [KDrawingTask]; a non-object body throws. */
    fun drawingTask(text: String): KDrawingTask {
        val root = obj(text) ?: throw KirtiApiException(200, "bad_body")
        return json.decodeFromJsonElement(KDrawingTask.serializer(), root["task"] as? JsonObject ?: root)
    }

    /** The drawing result — `{result:{…}}` (or bare) → [KDrawingResult]; a non-object body throws. */
    fun drawingResult(text: String): KDrawingResult {
        val root = obj(text) ?: throw KirtiApiException(200, "bad_body")
        return json.decodeFromJsonElement(KDrawingResult.serializer(), root["result"] as? JsonObject ?: root)
    }

    /** Serialise the maths objects to JSON. */
    fun encodeObjects(o: KMathsObjects): String = json.encodeToString(KMathsObjects.serializer(), o)

    /**
     * Award progress clamped to 0–1; 1 when unlocked. Progress may be a number or an
     * object: `have`/`value`/`current`/`count` over `need`/`target`/`threshold`
     * (falling back to the rule threshold), an explicit `fraction`, or `pct` (0-100).
     * Null when unknown.
     */
    fun progress(a: KAward): Float? {
        if (a.unlocked) return 1f
        // A zero or negative threshold counts as absent, so it is never a divisor.
        val threshold = a.rule?.threshold?.takeIf { it > 0 }
        // Unlocked wins over any progress value. A bare number at most 1 stays a fraction unless
        // the threshold exceeds 1 and it is exactly 1: with threshold 10, 0.5 → 0.5, 1 → 0.1, 3 →
        // 0.3. Without a threshold, 3 gives null.
        val p = a.progress ?: return null
        return when (p) {
            // A bare number is kept as a fraction when it is at most 1 and the rule
            // threshold doesn't contradict that; otherwise it is scaled by the threshold.
            is JsonPrimitive -> p.doubleOrNull?.let { v ->
                if (v <= 1.0 && (threshold == null || (threshold > 1.0 && v < 1.0))) v
                else threshold?.let { t -> v / t }
            }
            is JsonObject -> {
                // In an object, `fraction` beats `pct`, which beats have/need. For example
                // {have:3, need:4} → 0.75 and {pct:40} → 0.4. The result is clamped to 0–1.
                val have = progressNum(p["have"]) ?: progressNum(p["value"])
                    ?: progressNum(p["current"]) ?: progressNum(p["count"])
                val need = progressNum(p["need"]) ?: progressNum(p["target"])
                    ?: progressNum(p["threshold"]) ?: threshold
                (progressNum(p["fraction"])
                    ?: progressNum(p["pct"])?.div(100.0)
                    ?: if (have != null && need != null && need > 0) have / need else null)
            }
            else -> null
        }?.toFloat()?.coerceIn(0f, 1f)
    }

    private fun progressNum(el: JsonElement?): Double? = (el as? JsonPrimitive)?.doubleOrNull

    /** Serialise the award list to JSON. */
    fun awardsList(list: List<KAward>): String = json.encodeToString(ListSerializer(KAward.serializer()), list)
}
