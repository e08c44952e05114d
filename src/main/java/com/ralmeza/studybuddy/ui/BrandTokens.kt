/*
 * Holds the app's brand palette as one object of Compose Color constants, which Theme.kt maps into
 * the Material color scheme.
 */
package com.ralmeza.studybuddy.ui

import androidx.compose.ui.graphics.Color

/** Brand color tokens. */
object BrandTokens {
    /**
     * Values are packed 0xAARRGGBB numbers; every token here has FF alpha, so all are fully
     * opaque.
     */
    val ink = Color(0xFF332641)
    val action = Color(0xFF6750A4)
    val lilac = Color(0xFFEAE2FA)
    val mint = Color(0xFFDDF2E7)
    val peach = Color(0xFFFFE5D6)
    val butter = Color(0xFFFFF0BD)
    val blush = Color(0xFFF8DFEB)
    val canvas = Color(0xFFFFFCF7)
    val inkSoft = Color(0xFF5E546B)
    val line = Color(0xFFE3DCEF)
    val card = Color(0xFFFFFFFF)
    val cream = Color(0xFFFFF8E8)
    val duckgold = Color(0xFFF2C14E)
    val grape = Color(0xFF8E6CC8)
    val muted = Color(0xFF8C8398)
    val sage = Color(0xFFD3E6D6)
    val sageDeep = Color(0xFF6F9C7A)
}
