/*
 * Shows a bitmap on a drawn TV set next to an animated buddy face, with a one-time entrance and a
 * looping zoom over the picture. BuddyTvStage owns one entrance progress value running from 0 to 1
 * and reads it inside graphicsLayer blocks, both to fade and grow the TV and to slide the face in.
 * TvFrame draws the antennas, body, knobs and feet around a screen slot that holds the caller's
 * content. KenBurns fills that slot with the picture and scales and pans it in a loop. Reduced
 * motion, from either the composition local or the system setting, makes the entrance snap
 * straight to done and stops the loop.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.ui.design.LocalReducedMotion
import com.ralmeza.studybuddy.ui.design.systemReducedMotion

/**
 * Shows the picture on a TV beside the buddy's face, zoomed and panned with a
 * slow Ken Burns loop. Tapping the TV calls [onZoom] with the picture.
 */
@Composable
fun BuddyTvStage(
    picture: Bitmap,
    mood: BuddyMood,
    reactKey: Any?,
    label: String,
    maxWidth: Dp = 104.dp,
    tvHeight: Dp = 170.dp,
    onZoom: (Bitmap) -> Unit,
) {
    // Motion counts as reduced if either the app-level local or the system setting asks for it.
    val reduced = LocalReducedMotion.current || systemReducedMotion()
    // 0 -> 1: entrance progress; the TV fades and grows in while the face slides in.
    val roll = remember { Animatable(if (reduced) 1f else 0f) }
    // The effect is keyed on reduced, so if reduced motion is switched on partway through, the
    // effect restarts and snaps the entrance to its end.
    LaunchedEffect(reduced) {
        if (!reduced) roll.animateTo(1f, tween(700, easing = FastOutSlowInEasing))
        else roll.snapTo(1f)
    }
    Row(
        modifier = Modifier.fillMaxWidth().testTag("kirti-tv-stage"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvFrame(
            modifier = Modifier
                .weight(1f)
                .graphicsLayer {
                    alpha = roll.value
                    // Scale runs from 0.85 to 1.0 as the entrance plays; at roll 0.5 it is 0.85 +
                    // 0.075 = 0.925.
                    val s = 0.85f + 0.15f * roll.value
                    scaleX = s; scaleY = s
                }
                .clickable { onZoom(picture) }
                .semantics { contentDescription = "$label on the TV, tap to zoom" },
            tvHeight = tvHeight,
        ) {
            KenBurns(bitmap = picture, reduced = reduced)
        }
        // At roll 0 the face box is shifted left by 1.4 times its own width, which is about
        // 145.6dp for the default 104dp. It reaches its place at roll 1.
        Box(modifier = Modifier
            .width(maxWidth)
            // rolled off to the left before easing into place
            .graphicsLayer { translationX = -(1f - roll.value) * size.width * 1.4f },
            contentAlignment = Alignment.Center) {
            BuddyFace(mood = mood, key = reactKey, size = maxWidth)
            // Hearts show only for the HAPPY mood. They are given 40dp more height than the face
            // so the burst can rise above it.
            if (mood == BuddyMood.HAPPY) HeartsBurst(trigger = reactKey, height = maxWidth + 40.dp)
        }
    }
}

/** A TV set with antennas, a screen holding [content], two knobs and feet. */
@Composable
fun TvFrame(
    modifier: Modifier = Modifier,
    tvHeight: Dp? = null,
    content: @Composable () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = modifier) {
        // broadcast / rabbit-ear antennas
        Canvas(modifier = Modifier.fillMaxWidth().height(16.dp)) {
            // Each antenna tip sits 1.2 times the canvas height from the center, so the default
            // 16dp strip puts the tips 19.2dp to each side.
            val cx = size.width / 2f
            val base = Offset(cx, size.height)
            val stroke = 2.5.dp.toPx()
            drawLine(TV_DARK, base, Offset(cx - size.height * 1.2f, 0f), stroke, cap = StrokeCap.Round)
            drawLine(TV_DARK, base, Offset(cx + size.height * 1.2f, 0f), stroke, cap = StrokeCap.Round)
            // The tip balls are centered 3dp down with a 3dp radius, so their tops just touch the
            // top edge of the canvas.
            drawCircle(Color(0xFFFF8A3D), radius = 3.dp.toPx(), center = Offset(cx - size.height * 1.2f, 3.dp.toPx()))
            drawCircle(Color(0xFFFF8A3D), radius = 3.dp.toPx(), center = Offset(cx + size.height * 1.2f, 3.dp.toPx()))
        }
        // the set: a rounded body holding the screen and knobs
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(TV_BODY)
                .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The screen gets a fixed height only when tvHeight is given; otherwise it takes its
            // height from its content.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (tvHeight != null) Modifier.height(tvHeight) else Modifier)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) { content() }
            // two little round knobs under the screen
            Row(
                modifier = Modifier.align(Alignment.BottomEnd).padding(top = 2.dp)
                    .graphicsLayer { translationY = 12.dp.toPx() },
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // drawCircle without a radius fills the 8dp canvas. The row's 12dp graphicsLayer
                // shift moves the knobs into the 16dp bottom padding without changing the layout.
                Canvas(modifier = Modifier.width(8.dp).height(8.dp)) { drawCircle(Color(0xFFFFC83D)) }
                Canvas(modifier = Modifier.width(8.dp).height(8.dp)) { drawCircle(Color(0xFF7CC4A4)) }
            }
        }
        // feet
        Canvas(modifier = Modifier.width(60.dp).height(8.dp)) {
            // A 4dp corner radius on an 8dp-tall rectangle rounds its ends fully.
            drawRoundRect(color = TV_DARK, cornerRadius = CornerRadius(4.dp.toPx()))
        }
    }
}

/**
 * The picture is held still at a midpoint zoom when motion is reduced. Otherwise it zooms in over
 * 7 seconds and back out over the next 7 because of RepeatMode.Reverse.
 */
@Composable
private fun KenBurns(bitmap: Bitmap, reduced: Boolean) {
    // a slow zoom and pan over the picture; held still when motion is reduced
    val zoom = if (reduced) 0.5f else rememberInfiniteTransition(label = "tv").animateFloat(
        0f, 1f, infiniteRepeatable(tween(7000, easing = LinearEasing), RepeatMode.Reverse), label = "kb",
    ).value
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = null,
        modifier = Modifier.fillMaxSize().padding(4.dp).graphicsLayer {
            // Scale goes from 1.05 at zoom 0 to 1.27 at zoom 1. At the reduced-motion value of 0.5
            // it is 1.16.
            scaleX = 1.05f + zoom * 0.22f
            scaleY = 1.05f + zoom * 0.22f
            // The pan runs from -5% to +5% of the width and is zero at zoom 0.5, so a still
            // picture stays centered.
            translationX = (zoom - 0.5f) * 0.1f * size.width
        }.testTag("kirti-tv-picture"),
        contentScale = ContentScale.Fit,
    )
}

/**
 * TV_DARK is shared by the antennas and the feet, and TV_BODY colors the rounded set body.
 */
private val TV_BODY = Color(0xFF4A3B5C)
private val TV_DARK = Color(0xFF2E2440)
