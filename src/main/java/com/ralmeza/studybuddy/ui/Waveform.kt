/*
 * Draws an animated row of rounded bars whose heights come from WaveformModel.bars, using the
 * given amplitude and a phase angle. With reduced motion the phase stays at 0 and the bars hold
 * still. Otherwise an infinite transition sweeps the phase from 0 to 2π every 900 ms, which slides
 * the sine pattern along the bars. The Canvas reads the phase inside its draw block, and nothing
 * is drawn while inactive.
 */
package com.ralmeza.studybuddy.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI

@Composable
fun Waveform(
    active: Boolean,
    amplitude: Float,
    modifier: Modifier = Modifier,
    color: Color = BrandTokens.mint,
    reduceMotion: Boolean = false,
    contentDescription: String = "voice waveform",
) {
    if (!active) return
    // Both branches give a State read through .value, so the drawing code is the same either way.
    val phase = if (reduceMotion) {
        remember { mutableFloatStateOf(0f) }
    } else {
        val transition = rememberInfiniteTransition(label = "waveform")
        // Linear easing keeps the sweep speed constant. Restart jumps from 2π back to 0 without a
        // visible step because sine repeats every 2π.
        transition.animateFloat(
            initialValue = 0f,
            targetValue = (2f * PI).toFloat(),
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 900,
                    easing = LinearEasing,
                ),
                repeatMode = RepeatMode.Restart,
            ),
            label = "phase",
        )
    }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .semantics { this.contentDescription = contentDescription },
    ) {
        // Heights are fractions of the canvas height in 0.12..1. For example, amplitude 0 makes
        // every bar 0.12 × 56dp ≈ 6.7dp tall.
        val heights = WaveformModel.bars(amplitude = amplitude, phase = phase.value)
        val gap = size.width * 0.03f
        // Drawn bars are barWidth wide, with gap between them. With 9 bars the gaps are 0.03w each
        // and the bars are (w − 0.24w) / 9 ≈ 0.084w, so 9 bars plus 8 gaps fill w exactly.
        val barWidth = (size.width - gap * (heights.size - 1)) / heights.size
        heights.forEachIndexed { index, height ->
            val barHeight = size.height * height
            // Bar 0 starts at x 0, and each later bar moves right by one bar width plus one gap.
            val left = index * (barWidth + gap)
            // Centers the bar vertically: a 20dp bar in the 56dp canvas gets top = 18dp.
            val top = (size.height - barHeight) / 2f
            drawRoundRect(
                color = color,
                topLeft = Offset(left, top),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2, barWidth / 2),
            )
        }
    }
}
