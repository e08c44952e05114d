package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Where a question sits on its page, as fractions of the page (0..1); [page] is a 1-based number or a page id. */
@Serializable
data class KRegion(
    val page: JsonElement? = null,
    val x: Double = 0.0,
    val y: Double = 0.0,
    val w: Double = 0.0,
    val h: Double = 0.0,
)
