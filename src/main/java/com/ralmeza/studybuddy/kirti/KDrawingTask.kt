package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * A Kirti "drawing lesson": a [title], a [palette] of colors and a [say] line.
 */
@Serializable
data class KDrawingTask(
    val id: String = "",
    val title: String = "",
    val palette: List<KPaletteColor> = emptyList(),
    val say: String = "",
)
