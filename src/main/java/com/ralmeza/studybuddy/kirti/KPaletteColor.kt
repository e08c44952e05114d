/*
 * Serializable color entry whose fields all have defaults, so missing keys still decode.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KPaletteColor(
    val name: String = "",
    val hex: String = "#888888",
    val where: String = ""
)
