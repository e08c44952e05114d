package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A single question of the Kirti working state. Only [id] is required when
 * deserializing; every other field falls back to its default.
 */
@Serializable data class KQuestion(
    val id: String,
    val n: Int = 0,
    val text: String = "",
    val kind: String? = null,
    val confirmed: Boolean = false,
    val imageUrl: String? = null,
    val imageWidth: Int? = null,
    val imageHeight: Int? = null,
    val check: KCheck? = null,
    val scene: JsonElement? = null,            // kept as raw JSON
    val region: KRegion? = null,
    val verdict: String? = null,
    val buddyVerdict: String? = null,
    val override: KOverride? = null,
)
