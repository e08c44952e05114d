/*
 * Compose motion helpers: modifiers and composables that animate a press, an acknowledgement
 * wobble, a halo, breathing, a shutter flash, a reveal, a sheet entry, a status crossfade and a
 * celebration. A reduced-motion flag is built from the system animator duration scale, OR'd with
 * an app override, and published through LocalReducedMotion by ProvideReducedMotion. Each motion
 * helper reads that local and either skips its animation or shows its content statically. Without
 * ProvideReducedMotion above them, the local stays at its default of false. Timings and scales
 * come from MotionSpec constants.
 */
package com.ralmeza.studybuddy.ui.design

import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.ui.BrandTokens
import kotlin.math.cos
import kotlin.math.sin

// The approved interactions. M02/M04/M06/M11 are tiny on purpose; the larger
// ones (M09) are rarer. Every one of them is a no-op under reduced motion.

val LocalReducedMotion = staticCompositionLocalOf { false }

/** Whether the user has asked for reduced motion system-wide (animator scale 0). */
@Composable
fun systemReducedMotion(): Boolean {
    val context = LocalContext.current
    // Keyed on the context, so the setting is read once per context. A change to the system scale
    // while composed is not picked up until the context changes. A missing setting defaults to 1f,
    // and any exception from the read yields false, so only an exact 0 scale counts as reduced.
    return androidx.compose.runtime.remember(context) {
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
}

@Composable
fun ProvideReducedMotion(override: Boolean, content: @Composable () -> Unit) {
    // The override is OR'd with the system flag, so it can only force reduced motion on, never
    // turn it off when the system asks for it.
    CompositionLocalProvider(LocalReducedMotion provides (systemReducedMotion() || override), content = content)
}

/** M02 — press the object down then spring back; the cheapest, most-felt cue. */
fun Modifier.m02Press(interaction: MutableInteractionSource): Modifier = composed {
    val reduced = LocalReducedMotion.current
    val pressed by interaction.collectIsPressedAsState()
    // Under reduced motion the target stays 1f, so nothing visibly moves. The duration uses
    // TAP_DOWN_MS while pressed and TAP_UP_MS on release, which lets the press-in and the
    // spring-back run at different speeds.
    val scale by animateFloatAsState(
        targetValue = if (pressed && !reduced) MotionSpec.TAP_SCALE else 1f,
        animationSpec = tween(if (pressed) MotionSpec.TAP_DOWN_MS else MotionSpec.TAP_UP_MS),
        label = "m02",
    )
    // Scaling in the graphics layer happens at draw time, so the element's layout size and its
    // neighbours do not shift.
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

/** M04 — the match acknowledged with a single decisive settle (Buddy's rotation). */
fun Modifier.m04Acknowledge(trigger: Any?): Modifier = composed {
    val reduced = LocalReducedMotion.current
    // Rotation in degrees. It rests at 0 between acknowledgements.
    val rot = androidx.compose.runtime.remember { Animatable(0f) }
    var first by androidx.compose.runtime.remember { mutableStateOf(true) }
    LaunchedEffect(trigger) {
        // The initial composition is not an acknowledgement.
        if (first) {
            first = false
            return@LaunchedEffect
        }
        // Under reduced motion the effect exits before snapping, so the rotation stays at 0.
        if (reduced) return@LaunchedEffect
        val spring = spring<Float>(dampingRatio = 0.5f, stiffness = Spring.StiffnessMediumLow)
        // The sequence overshoots 6, then -5, then 2, then settles at 0, giving a damped wobble.
        // If the trigger changes mid-wobble, the effect restarts, cancels the running animation
        // and snaps back to 6.
        rot.snapTo(6f)
        rot.animateTo(-5f, spring)
        rot.animateTo(2f, spring)
        rot.animateTo(0f, spring)
    }
    graphicsLayer { rotationZ = rot.value }
}

/** M05 — an "is this you?" halo breathing around a face. */
fun Modifier.m05Halo(active: Boolean): Modifier = composed {
    val reduced = LocalReducedMotion.current
    // Returns the receiver unchanged, so no infinite transition is created while the halo is
    // inactive or motion is reduced.
    if (!active || reduced) return@composed this
    val transition = rememberInfiniteTransition(label = "m05")
    // Scale runs from 1f up to HALO_SCALE and back, each leg taking HALO_MS.
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = MotionSpec.HALO_SCALE,
        animationSpec = infiniteRepeatable(tween(MotionSpec.HALO_MS), RepeatMode.Reverse),
        label = "halo",
    )
    graphicsLayer { scaleX = scale; scaleY = scale }
}

/** M08 — the face that is home to Buddy gently breathing. */
fun Modifier.m08Breathing(active: Boolean = true): Modifier = composed {
    val reduced = LocalReducedMotion.current
    if (!active || reduced) return@composed this
    val transition = rememberInfiniteTransition(label = "m08")
    // Each leg takes 2000 ms, so one full in-and-out breath lasts 4000 ms, peaking at 3% larger.
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.03f,
        animationSpec = infiniteRepeatable(tween(2000), RepeatMode.Reverse),
        label = "breath",
    )
    graphicsLayer { scaleX = scale; scaleY = scale }
}

/**
 * M06 — the camera flash after a shutter. Draws an ink wash over whatever it is
 * placed above in the [BoxScope]. Flashes once per emitted frame bump.
 */
@Composable
fun BoxScope.M06Shutter(trigger: Int) {
    val reduced = LocalReducedMotion.current
    val alpha = androidx.compose.runtime.remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        // A trigger of 0 is treated as the initial state and never flashes. Any other new value
        // flashes once.
        if (trigger == 0 || reduced) return@LaunchedEffect
        // Starts at 25% ink and fades to clear over SHUTTER_MS.
        alpha.snapTo(0.25f)
        alpha.animateTo(0f, tween(MotionSpec.SHUTTER_MS))
    }
    // The overlay is composed only while visible. Reading alpha.value here recomposes on every
    // frame of the fade.
    if (alpha.value > 0f) {
        Box(
            Modifier
                .matchParentSize()
                .graphicsLayer { this.alpha = alpha.value }
                .background(BrandTokens.ink),
        )
    }
}

/** M07 — expand/collapse without jank. */
@Composable
fun M07Reveal(visible: Boolean, content: @Composable () -> Unit) {
    val reduced = LocalReducedMotion.current
    // With reduced motion, content appears or disappears in a single frame with no fade or size
    // change.
    if (reduced) {
        if (visible) content()
        return
    }
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(180)) + expandVertically(tween(180)),
        exit = fadeOut(tween(180)) + shrinkVertically(tween(180)),
    ) { content() }
}

/** M10 — a bottom sheet rising. */
@Composable
fun M10Sheet(content: @Composable () -> Unit) {
    val reduced = LocalReducedMotion.current
    // When motion is not reduced, shown starts false, and the effect flips it to true after the
    // first composition. That change from false to true is what makes AnimatedVisibility play its
    // enter transition.
    var shown by androidx.compose.runtime.remember { mutableStateOf(reduced) }
    LaunchedEffect(Unit) { shown = true }
    if (reduced) { content(); return }
    AnimatedVisibility(
        visible = shown,
        enter = slideInVertically(tween(MotionSpec.SHEET_MS)) { it / 2 } + fadeIn(tween(MotionSpec.SHEET_MS)),
    ) { content() }
}

/** M11 — a status change (Thinking → Done). Push-only. */
@Composable
fun <T> M11Status(state: T, content: @Composable (T) -> Unit) {
    val reduced = LocalReducedMotion.current
    if (reduced) { content(state); return }
    // Whenever state changes to an unequal value, the new content fades in over the old one across
    // STATUS_MS.
    Crossfade(targetState = state, animationSpec = tween(MotionSpec.STATUS_MS), label = "m11") { content(it) }
}

/**
 * M09 — the celebration, okay to be rare. The badge pops (scales in), with a
 * soft, brief confetti accent.
 * Decorative, so under reduced motion it is a calm static reveal.
 */
@Composable
fun M09Celebrate(celebrateKey: Any?, modifier: Modifier = Modifier, badge: @Composable () -> Unit) {
    val reduced = LocalReducedMotion.current
    // The initial values depend on reduced at first composition. With reduced motion, the badge is
    // full size and confetti is already at 1f, so confetti is never drawn.
    val scale = androidx.compose.runtime.remember { Animatable(if (reduced) 1f else 0.6f) }
    val confetti = androidx.compose.runtime.remember { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(celebrateKey) {
        if (reduced) return@LaunchedEffect
        // Resetting before each run lets a new celebrateKey replay the pop from 0.6 even after an
        // earlier one finished.
        scale.snapTo(0.6f); confetti.snapTo(0f)
        scale.animateTo(1f, tween(MotionSpec.BADGE_POP_MS, easing = FastOutSlowInEasing))
    }
    // A second effect, keyed with the extra "c", lets the confetti run at the same time as the
    // scale pop. Both restart when celebrateKey changes.
    LaunchedEffect(celebrateKey, "c") {
        if (reduced) return@LaunchedEffect
        confetti.animateTo(1f, tween(MotionSpec.CONFETTI_MAX_MS, easing = LinearEasing))
    }
    Box(modifier) {
        Box(Modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value }) { badge() }
        // The Canvas leaves the composition once confetti reaches 1f.
        if (!reduced && confetti.value < 1f) {
            val colors = listOf(BrandTokens.action, BrandTokens.butter, BrandTokens.mint, BrandTokens.peach, BrandTokens.blush)
            Canvas(Modifier.matchParentSize()) {
                val t = confetti.value
                val cx = size.width / 2f
                val cy = size.height / 2f
                val radius = size.minDimension * 0.55f
                repeat(MotionSpec.CONFETTI_PIECES) { i ->
                    val ang = (i.toFloat() / 10f) * 6.2832f
                    val dist = radius * t
                    // Pieces move outward linearly to radius as t rises. The t*t*30 term adds an
                    // accelerating downward drift, reaching 30 px at t = 1.
                    val p = Offset(cx + cos(ang) * dist, cy + sin(ang) * dist + (t * t * 30f))
                    // Colours cycle through the five entries by i mod 5. Each 10 by 14 px piece
                    // fades out as 1 − t.
                    drawRect(color = colors[i % colors.size].copy(alpha = 1f - t), topLeft = p, size = Size(10f, 14f))
                }
            }
        }
    }
}

/** Convenience: a full-size box that M06Shutter layers over. */
@Composable
fun FullSize(content: @Composable BoxScope.() -> Unit) {
    // Filling the max size gives M06Shutter's matchParentSize a full-screen box to cover.
    Box(Modifier.fillMaxSize()) { content() }
}
