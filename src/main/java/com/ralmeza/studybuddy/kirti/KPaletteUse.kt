/*
 * Serializable palette-use record; found defaults to false and share to 0.0 when keys are missing.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KPaletteUse(
    val name: String = "",
    val hex: String = "#888888",
    val found: Boolean = false,
    val share: Double = 0.0
)
