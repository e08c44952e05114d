/*
 * Holds one JSON-decoded scene whose missing fields take defaults, and keeps the answer as raw
 * JSON.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class KScene(
    val type: String = "",
    val a: Double = 0.0,
    val b: Double = 0.0,
    val answer: JsonElement? = null,
    @SerialName("object") val obj: String? = null,
    val reveal: Boolean = false,
    val unknown: String? = null
) {
    /**
     * Both 4.5 and "4.5" yield 4.5, while arrays, objects, JSON null and non-numeric text yield
     * null.
     */
    val answerNumber: Double? get() = (answer as? JsonPrimitive)?.content?.toDoubleOrNull()
}
