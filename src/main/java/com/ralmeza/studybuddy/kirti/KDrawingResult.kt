/*
 * Holds a drawing's result as kotlinx-serializable data.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * Fields missing from input decode to their defaults: empty lists, spills "none", one star.
 */
@Serializable
data class KDrawingResult(
    val paletteUsed: List<KPaletteUse> = emptyList(),
    val offPalette: List<KOffPalette> = emptyList(),
    val spills: String = "none",
    val stars: Int = 1,            // default = 1
    val say: String = ""
)
