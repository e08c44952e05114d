/*
 * Serializes one answer turn into a JSON object, writing nullable top-level and client fields only
 * when they are set.
 */
package com.ralmeza.studybuddy.kirti

import com.ralmeza.studybuddy.kirti.voice.SttAlt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * 單輪作答請求的封裝。
 *
 * - [questionId] 為 null 時省略欄位
 * - [childText] 總是帶
 * - [normalized] 為 null 或空白時省略欄位
 */
data class KTurnRequest(
    val questionId: String?,
    val childText: String,
    val inputMode: String,
    val alternatives: List<SttAlt> = emptyList(),
    val sttEngine: String? = null,
    val sttConfidence: Double? = null,
    val normalized: String? = null,
    val speechEndAt: Long? = null,
    val bargeIn: Boolean? = null,
    val listenGapMs: Long? = null,
    val grammarPicked: Boolean? = null,
) {
    /**
     * The send time is passed in at call time rather than stored in the data class, so the same
     * request can be serialized again with a fresh timestamp, and it is written inside the nested
     * client object.
     */
    fun toJson(sentAt: Long): JsonObject = buildJsonObject {
        questionId?.let { put("questionId", it) }
        put("childText", childText)
        put("inputMode", inputMode)
        // Unlike the nullable fields, the alternatives key is always written, becoming an empty
        // array when the list is empty.
        putJsonArray("alternatives") {
            alternatives.forEach {
                addJsonObject {
                    put("text", it.text)
                    put("confidence", it.confidence)
                }
            }
        }
        sttEngine?.let { put("sttEngine", it) }
        sttConfidence?.let { put("sttConfidence", it) }
        normalized?.takeIf { it.isNotBlank() }?.let { put("normalized", it) }
        // The client object always exists and always holds sentAt; its other timing and flag
        // fields appear only when non-null.
        putJsonObject("client") {
            speechEndAt?.let { put("speechEndAt", it) }
            put("sentAt", sentAt)
            bargeIn?.let { put("bargeIn", it) }
            listenGapMs?.let { put("listenGapMs", it) }
            grammarPicked?.let { put("grammarPicked", it) }
        }
    }
}
