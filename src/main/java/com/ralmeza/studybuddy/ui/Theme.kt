/*
 * Defines the Material 3 theme that the app's Compose UI sits in, covering colors, type and corner
 * shapes. Nunito registers one bundled variable font five times, at weights 400 to 800, and each
 * entry pins the font's weight axis so a requested FontWeight renders at that exact weight. The
 * light color scheme maps BrandTokens onto Material roles and uses two literal colors for tertiary
 * and error. HandoffType builds its scale through ts. StudyBuddyTheme bundles the scheme, type and
 * shapes into MaterialTheme around its content.
 */
package com.ralmeza.studybuddy.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmeza.studybuddy.R

/** Nunito typography, bundled as a variable font (one file, all weights). */
@OptIn(ExperimentalTextApi::class)
val Nunito = FontFamily(
    listOf(400, 500, 600, 700, 800).map { w ->
        Font(
            R.font.nunito_variable,
            FontWeight(w),
            variationSettings = FontVariation.Settings(FontVariation.weight(w))
        )
    }
)

/** Material 3 light scheme built from the brand tokens. */
private val Light: ColorScheme = lightColorScheme(
    primary = BrandTokens.action,
    onPrimary = Color.White,
    primaryContainer = BrandTokens.lilac,
    onPrimaryContainer = BrandTokens.ink,
    secondary = BrandTokens.action,
    onSecondary = Color.White,
    secondaryContainer = BrandTokens.blush,
    onSecondaryContainer = BrandTokens.ink,
    tertiary = Color(0xFF2E7D57),
    tertiaryContainer = BrandTokens.mint,
    onTertiaryContainer = BrandTokens.ink,
    background = BrandTokens.canvas,
    onBackground = BrandTokens.ink,
    surface = Color.White,
    onSurface = BrandTokens.ink,
    surfaceVariant = BrandTokens.lilac,
    onSurfaceVariant = BrandTokens.inkSoft,
    error = Color(0xFF8C1D18),
    outline = BrandTokens.line,
)

/**
 * Shorthand for a Nunito TextStyle in sp; ts(32, 800, 38) gives 32sp text at weight 800 with a
 * 38sp line height. Every weight used below (500, 700 and 800) is one that is registered in
 * Nunito.
 */
private fun ts(size: Int, weight: Int, line: Int) = TextStyle(
    fontFamily = Nunito,
    fontWeight = FontWeight(weight),
    fontSize = size.sp,
    lineHeight = line.sp
)

/** Type scale in Nunito. */
val HandoffType = Typography(
    displaySmall = ts(32, 800, 38),
    headlineLarge = ts(30, 800, 36),
    headlineMedium = ts(26, 800, 32),
    headlineSmall = ts(22, 700, 28),
    titleLarge = ts(20, 700, 26),
    titleMedium = ts(18, 700, 24),
    titleSmall = ts(16, 700, 22),
    bodyLarge = ts(18, 500, 26),
    bodyMedium = ts(16, 500, 22),
    bodySmall = ts(14, 500, 20),
    labelLarge = ts(16, 700, 20),
    labelMedium = ts(13, 800, 16),
    labelSmall = ts(12, 700, 14),
)

@Composable
fun StudyBuddyTheme(content: @Composable () -> Unit) {
    // Only light colors are supplied, so the theme looks the same when the system is in dark mode;
    // shape rounding steps up from 12dp to 24dp across small, medium and large components.
    MaterialTheme(
        colorScheme = Light,
        typography = HandoffType,
        shapes = Shapes(
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(20.dp),
            large = RoundedCornerShape(24.dp),
        ),
        content = content
    )
}
