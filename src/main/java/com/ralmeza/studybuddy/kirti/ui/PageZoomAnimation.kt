package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

import com.ralmeza.studybuddy.kirti.KRegion

import kotlinx.coroutines.delay

/** Plays the page-zoom: snap to 0 (zoomed out), wait 1s, then grow to 1. Stays
 *  at 0 when reduced-motion is on or there is no focus target. */
internal suspend fun pageZoomAnimation(
    auto: Animatable<Float, AnimationVector1D>,
    reduced: Boolean,
    r: KRegion?,
) {
    // Snapping first resets the zoom even on the early return, so an earlier zoom never lingers.
    auto.snapTo(0f)
    if (reduced || r == null) return
    delay(1000)
    // From start to full zoom takes about 2.3s: 1s wait plus 1.3s growth.
    auto.animateTo(1f, tween(1300, easing = FastOutSlowInEasing))
}
