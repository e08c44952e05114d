package com.ralmeza.studybuddy.kirti.voice

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Parses Vosk's JSON result payloads into [SttWord] / text.
 *
 * Model timestamps are seconds; the caller passes the conversion to its own
 * time domain via [toWall].
 */
object VoskJson {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Word timestamps of a final recognition result. The word-level `result`
     * lives under `alternatives[ 0 ]` when the recogniser runs with
     * `SetMaxAlternatives > 0`; the top level is kept as a fallback for result
     * builds that put it there.
     */
    fun words(raw: String?, toWall: (Double) -> Long): List<SttWord> {
        val o = obj(raw) ?: return emptyList()
        val alt0 = (o["alternatives"] as? JsonArray)?.firstOrNull() as? JsonObject
        val arr = (alt0 ?: o)["result"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val w = el as? JsonObject ?: return@mapNotNull null
            val text = w.str("word")
            val s = (w["start"] as? JsonPrimitive)?.doubleOrNull ?: return@mapNotNull null
            // A word without an end gets its start as end, so it spans zero time; a word without a
            // numeric start is dropped.
            val e = (w["end"] as? JsonPrimitive)?.doubleOrNull ?: s
            if (text.isEmpty() || text == "[unk]") return@mapNotNull null
            val conf = (w["conf"] as? JsonPrimitive)?.doubleOrNull
            SttWord(text, toWall(s), toWall(e), conf)
        }
    }

    /**
     * Null, malformed or non-object JSON yields null instead of throwing.
     */
    private fun obj(raw: String?): JsonObject? =
        raw?.let { runCatching { json.parseToJsonElement(it) as? JsonObject }.getOrNull() }

    private fun JsonObject?.str(key: String): String =
        ((this?.get(key) as? JsonPrimitive)?.content ?: "").trim()

    /** Final text of a Vosk result. Reads the plain `text` field when present,
     *  else the best of the alternatives. */
    fun text(raw: String?): String {
        val o = obj(raw) ?: return ""
        // A present `text` field wins even when blank, so alternatives are then not consulted.
        if (o.containsKey("text")) return clean(o.str("text"))
        return alternatives(raw).firstOrNull()?.text ?: ""
    }

    /** Growing `partial` string of an in-progress recognition. */
    fun partial(raw: String?): String = clean(obj(raw).str("partial"))

    /** N-best alternatives with confidences scaled to the best one; without
     *  `alternatives`, the single result with its minimum word confidence.
     *  Empty and duplicate texts are dropped. */
    fun alternatives(raw: String?): List<SttAlt> {
        val o = obj(raw) ?: return emptyList()
        val alts = o["alternatives"] as? JsonArray
        val list: List<SttAlt> = if (alts != null) {
            val raws = alts.mapNotNull { el ->
                val a = el as? JsonObject ?: return@mapNotNull null
                val t = clean(a.str("text"))
                val c = (a["confidence"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
                t to c
            }
            // Scale against the highest confidence; when there are none or the highest is not
            // positive, divide by 1.0 instead. Example: 8.0 and 4.0 become 1.0 and 0.5.
            val top = raws.maxOfOrNull { it.second }?.takeIf { it > 0 } ?: 1.0
            raws.map { (t, c) -> SttAlt(t, (c / top).coerceIn(0.0, 1.0)) }
        } else {
            // Without alternatives the confidence is the lowest word confidence, or 1.0 when no
            // word carries one.
            listOf(SttAlt(clean(o.str("text")), wordConfidence(o) ?: 1.0))
        }
        // distinctBy keeps the first occurrence of each text, preserving list order.
        return list.filter { it.text.isNotEmpty() }.distinctBy { it.text }
    }

    /** Minimum per-word confidence of the top-level `result`. */
    fun wordConfidence(raw: String?): Double? = wordConfidence(obj(raw))

    private fun wordConfidence(o: JsonObject?): Double? {
        val arr = o?.get("result") as? JsonArray ?: return null
        val confs = arr.mapNotNull { el ->
            ((el as? JsonObject)?.get("conf") as? JsonPrimitive)?.doubleOrNull
        }
        return confs.minOrNull()
    }

    /**
     * Unknown-word markers become spaces before whitespace collapses, e.g. " a [unk]  b " becomes
     * "a b".
     */
    private fun clean(t: String): String =
        t.replace("[unk]", " ").replace(Regex("\\s+"), " ").trim()
}
