/*
 * Draws a short burst of rising hearts and falling dots across a full-width strip whose height the
 * caller sets. HeartsBurst runs a 0-to-1 progress value each time its trigger changes, and each
 * frame places 24 pieces using fixed arithmetic on their index, so every run looks the same.
 * Nothing is drawn when reduced motion is on, the trigger is null, or the run has finished.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.LocalReducedMotion
import com.ralmeza.studybuddy.ui.design.systemReducedMotion
import kotlin.math.sin

/**
 * Number of pieces per burst; indices 0 to 23 drive every per-piece value below.
 */
private const val PIECES = 24

/**
 * Celebration burst of hearts and sprinkles in brand colours.
 * Renders nothing when reduced motion is on or there is no trigger.
 */
@Composable
fun HeartsBurst(trigger: Any?, height: Dp, modifier: Modifier = Modifier) {
    val reduceMotion = LocalReducedMotion.current || systemReducedMotion()
    if (reduceMotion || trigger == null) return

    val t = remember { Animatable(0f) }
    // Keyed on trigger, so a new value cancels the running effect and restarts progress from 0
    // over 2200 ms.
    LaunchedEffect(trigger) {
        t.snapTo(0f)
        t.animateTo(1f, tween(2200, easing = LinearEasing))
    }
    // Once progress reaches 1, the burst disappears until the trigger changes.
    if (t.value >= 1f) return

    val colors = listOf(
        Color(0xFFE85D8A), // rose
        Color(0xFFFF8FB1),
        BrandTokens.action,
        BrandTokens.butter,
        BrandTokens.mint,
        BrandTokens.peach,
    )

    Canvas(
        modifier
            .fillMaxWidth()
            .height(height)
            .testTag("kirti-celebrate"),
    ) {
        val p = t.value
        // Cubic fade stays nearly opaque early, then drops: at p = 0.5 alpha is 0.875, and at p =
        // 1 it is 0.
        val fade = (1f - p * p * p).coerceIn(0f, 1f)

        repeat(PIECES) { i ->
            // Deterministic per-piece scatter.
            val start = (i * 37 % 100) / 100f
            // Ranges from 0.6 to 0.99; i = 1 gives 53 % 40 = 13, so 0.73.
            val rise = 0.6f + ((i * 53) % 40) / 100f // fraction of height to rise
            val drift = sin((p * 6f + i) * 1.3f) * 10f * density // gentle sway
            val x = size.width * (0.06f + start * 0.88f) + drift
            val y = size.height * (0.95f - rise * p * 1.05f)
            val color = colors[i % colors.size].copy(alpha = fade)
            val heartSize = (8f + ((i % 4) * 3f)) * density

            // Every third piece is a dot moving down from near the top, and the rest are hearts
            // rising from the bottom; dot radius is always 5 dp because i % 3 is 2 in that branch.
            when (i % 3) {
                2 -> {
                    // sprinkle falling from the top
                    drawCircle(color, radius = (3f + i % 3) * density, center = Offset(x, size.height * (rise * p + 0.02f)))
                }
                else -> heart(Offset(x, y), heartSize, color)
            }
        }
    }
}

/**
 * Builds the heart from two mirrored cubic curves, from the bottom tip 0.9r below center up
 * through each lobe to the notch 0.5r above center.
 */
private fun DrawScope.heart(center: Offset, r: Float, color: Color) {
    val path = Path().apply {
        moveTo(center.x, center.y + r * 0.9f)
        cubicTo(center.x - r * 1.6f, center.y - r * 0.2f, center.x - r * 0.6f, center.y - r * 1.4f, center.x, center.y - r * 0.5f)
        cubicTo(center.x + r * 0.6f, center.y - r * 1.4f, center.x + r * 1.6f, center.y - r * 0.2f, center.x, center.y + r * 0.9f)
        close()
    }
    drawPath(path, color)
}
