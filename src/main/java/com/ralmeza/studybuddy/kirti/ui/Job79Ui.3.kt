package com.ralmeza.studybuddy.kirti.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.R
import com.ralmeza.studybuddy.ui.design.LocalReducedMotion
import com.ralmeza.studybuddy.ui.design.Space
import com.ralmeza.studybuddy.ui.design.systemReducedMotion

/**
 * Job 79 — celebration "Hurray" overlay: a pop-in label over a [HeartsBurst],
 * shown while [count] is positive and popped again whenever [count] changes.
 * Reduced-motion: the label is shown at full size without the pop animation.
 */
@Composable
fun CheerOverlay(count: Int, modifier: Modifier = Modifier) {
    if (count <= 0) return
    val reduced = LocalReducedMotion.current || systemReducedMotion()
    // Keyed on count, so each change builds a fresh Animatable that starts at 0 and pops again;
    // under reduced motion it starts at 1 and stays there.
    val pop = remember(count) { Animatable(if (reduced) 1f else 0f) }
    // A new count cancels the running pop and starts over.
    LaunchedEffect(count) {
        if (!reduced) {
            // Damping below 1 lets the scale overshoot past 1 before settling.
            pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 400f))
        }
    }
    Box(
        modifier
            .fillMaxWidth()
            .testTag("kirti-cheer"),
        contentAlignment = Alignment.TopCenter,
    ) {
        HeartsBurst(events = count, height = 420.dp)
        Text(
            "⭐ Hurray! ⭐",
            modifier = Modifier
                .padding(top = 120.dp)
                .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
                .clip(RoundedCornerShape(50))
                .background(Color(0xFFE85D8A))
                .padding(horizontal = Space.XL, vertical = Space.S)
                .semantics { liveRegion = LiveRegionMode.Polite },
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

/** Plays `R.raw.hurray` once; the player releases itself when done. Failures are ignored. */
fun playHurray(context: Context) {
    try {
        // The application context keeps the player from holding onto an activity. create returns
        // null when the sound cannot be prepared.
        val mp = MediaPlayer.create(context.applicationContext, R.raw.hurray)
        if (mp != null) {
            mp.setOnCompletionListener { it.release() }
            // Returning true marks the error handled, so the completion listener does not also run
            // and release the player a second time.
            mp.setOnErrorListener { player, _, _ -> player.release(); true }
            mp.start()
        }
    } catch (e: Throwable) { /* errors are ignored */ }
}
