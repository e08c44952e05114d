/*
 * Supplies an entry animation as a modifier. A progress value runs from 0 to 1 once the element
 * enters composition, and that value drives the layer's alpha and vertical translation. Timing and
 * offset come from MotionSpec, and LocalReducedMotion is honored.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

// Fades in and slides up from a small offset; with reduced motion it starts fully shown.
internal fun Modifier.m01Entry(): Modifier = composed {
    val reduced = LocalReducedMotion.current
    // When reduced is true, the target is 1 from the first frame, and a duration of 0 makes it
    // snap.
    var shown by remember { mutableStateOf(reduced) }
    // Flipping shown after the first composition is what starts the animation from 0.
    LaunchedEffect(Unit) { shown = true }
    val p by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(durationMillis = MotionSpec.duration(MotionSpec.ENTRY_MS, reduced), easing = FastOutSlowInEasing),
        label = "m01",
    )
    val offsetPx = with(LocalDensity.current) { MotionSpec.ENTRY_OFFSET_DP.dp.toPx() }
    this.graphicsLayer {
        alpha = p
        // Worked example: at p = 0.5, with 8dp at density 2 (16px), the layer sits 8px below its
        // resting place.
        translationY = (1f - p) * offsetPx
    }
}
