package com.ralmeza.studybuddy.ui

import androidx.compose.ui.graphics.Color

/** Brand color tokens. */
object BrandTokens {
    /**
     * Colors are 0xAARRGGBB, so the leading FF makes every token fully opaque.
     */
    val Ink = Color(0xFF332641)
    val Action = Color(0xFF6750A4)
    val Lilac = Color(0xFFEAE2FA)
    val Mint = Color(0xFFDDF2E7)
    val Peach = Color(0xFFFFE5D6)
    val Butter = Color(0xFFFFF0BD)
    val Blush = Color(0xFFF8DFEB)
    val Canvas = Color(0xFFFFFCF7)
    val InkSoft = Color(0xFF5E546B)
    val Line = Color(0xFFE3DCEF)
}
