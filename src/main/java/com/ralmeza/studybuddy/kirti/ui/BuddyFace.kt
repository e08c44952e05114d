package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.ralmeza.studybuddy.data.Mascot
import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.ui.design.LocalReducedMotion
import com.ralmeza.studybuddy.ui.design.systemReducedMotion
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/*
 * The buddy face: the mascot image with drawn eyes that follow a gaze target,
 * blink and change shape with the mood, plus mood marks drawn around it.
 */

// Eye sockets of each mascot, as fractions of the mascot image.
private val GIRL_EYES = listOf(
    Eye(0.311f, 0.495f, 0.108f, 0.092f),   // left
    Eye(0.678f, 0.548f, 0.098f, 0.095f),   // right
)
private val BOY_EYES = listOf(
    Eye(0.334f, 0.450f, 0.097f, 0.083f),   // left
    Eye(0.669f, 0.430f, 0.104f, 0.088f),   // right
)

// Skin tones for the lids drawn over the eyes.
private val GIRL_SKIN = Color(0xFFFECAA3)
private val BOY_SKIN = Color(0xFFFEC9A4)
private val INK = Color(0xFF3B1F35)      // pupil and outline ink

/** Map the assistant verdict onto a starting mood. */
fun moodFor(verdict: String?): BuddyMood = when (verdict) {
    "correct" -> BuddyMood.HAPPY
    "incorrect", "help" -> BuddyMood.ENCOURAGE
    else -> BuddyMood.CALM
}

/**
 * The buddy: the mascot image with gaze-following eyes (clipped to the
 * sockets) and mood shapes painted on top.
 *
 * @param mood current mood; moods without a fixed gaze wander the eyes.
 * @param key the reaction animation replays whenever this changes.
 */
@Composable
fun BuddyFace(
    mood: BuddyMood,
    key: Any?,
    size: Dp,
    modifier: Modifier = Modifier,
    showBadge: Boolean = true,
) {
    val reduced = LocalReducedMotion.current || systemReducedMotion()
    val mascot = BuddyNames.activeMascot
    // Any mascot other than BOY uses the girl's eyes and skin.
    val eyes = if (mascot == Mascot.BOY) BOY_EYES else GIRL_EYES
    val skin = if (mascot == Mascot.BOY) BOY_SKIN else GIRL_SKIN

    // Gaze offsets, -1..1 on each axis.
    val gx = remember { Animatable(0f) }
    val gy = remember { Animatable(0f) }
    val blink = remember { Animatable(0f) }       // 0 open .. 1 shut (skin lid down)
    // Starting at 1 means the first frame shows no wobble for moods that don't react.
    val react = remember { Animatable(1f) }       // reaction 0 -> 1
    val time = remember { mutableFloatStateOf(0f) }

    // Gaze: moods with a fixed aim glide there; the others wander through a
    // fixed set of points.
    LaunchedEffect(mood, reduced) {
        val aim = BuddyMoods.gaze(mood)
        // Reduced motion jumps straight to the aim, or to center, and never wanders.
        if (reduced) { gx.snapTo(aim?.first ?: 0f); gy.snapTo(aim?.second ?: 0f); return@LaunchedEffect }
        if (aim != null) {
            launchBoth(gx, gy, aim.first, aim.second, 280)
            return@LaunchedEffect
        }
        // wander: a new point every 1.4 to 3.1 s
        val wx = floatArrayOf(0f, -0.6f, 0.5f, 0.15f, -0.3f, 0.7f, 0f)
        val wy = floatArrayOf(0f, -0.2f, 0.1f, -0.5f, 0.3f, -0.1f, 0.2f)
        var i = 0
        while (true) {
            launchBoth(gx, gy, wx[i % wx.size], wy[i % wy.size], 240)
            // The pause ranges over 1400..3099 ms, e.g. 1400, 1977, 2554 and 1431 ms for i = 0..3.
            // The wander points repeat every seven steps.
            delay(1400 + (i * 577L) % 1700)
            i++
        }
    }

    // Blink: 70 ms closing, 110 ms opening, every 2.3 to 4.9 s; HAPPY and
    // SLEEPY draw their own lids instead.
    LaunchedEffect(mood, reduced) {
        // Reopen the lids first, so a mood change that cancels a blink midway never leaves the
        // eyes shut.
        blink.snapTo(0f)
        if (reduced || mood == BuddyMood.SLEEPY || mood == BuddyMood.HAPPY) return@LaunchedEffect
        var i = 0
        while (true) {
            // The gap ranges over 2300..4899 ms, e.g. 2300, 3211, 4122 and 2433 ms for i = 0..3.
            delay(2300 + (i * 911L) % 2600)
            blink.animateTo(1f, tween(70))
            blink.animateTo(0f, tween(110))
            // This fires on the 4th, 8th, 12th blink and so on.
            if (i % 4 == 3) {   // every fourth blink is a double blink
                delay(120); blink.animateTo(1f, tween(70)); blink.animateTo(0f, tween(110))
            }
            i++
        }
    }

    // Reaction: HAPPY, EXCITED and ENCOURAGE play a damped wobble, replayed
    // whenever `key` or the mood changes.
    LaunchedEffect(key, mood) {
        // Moods that don't react hold react at 1, which makes wob 0.
        if (reduced || mood !in setOf(BuddyMood.HAPPY, BuddyMood.ENCOURAGE, BuddyMood.EXCITED)) {
            react.snapTo(1f); return@LaunchedEffect
        }
        react.snapTo(0f)
        react.animateTo(1f, tween(if (mood == BuddyMood.ENCOURAGE) 900 else 1100, easing = LinearEasing))
    }

    // Running time in seconds for the ambient motion, updated every frame.
    LaunchedEffect(reduced) {
        // Under reduced motion, time holds at 0, so the breathing and every time-driven mark
        // freeze at their starting pose.
        if (reduced) { time.floatValue = 0f; return@LaunchedEffect }
        // Measure from the first frame so time starts near 0.
        val start = withFrameMillis { it }
        // time is read only inside graphicsLayer and Canvas blocks, so each frame redraws without
        // recomposing.
        while (true) { withFrameMillis { t -> time.floatValue = (t - start) / 1000f } }
    }

    // The tag uses the lowercased mood name, e.g. "kirti-buddy-happy".
    Box(
        modifier
            .size(size)
            .testTag("kirti-buddy-${mood.name.lowercase()}")
            .semantics { contentDescription = moodWords(mood) },
        contentAlignment = Alignment.Center,
    ) {
        // The mascot and its eyes share this layer, so the eye fractions map
        // onto the image; the mood marks draw outside it.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    val r = react.value
                    // The wobble is 0 at both r = 0 and r = 1, so the layer starts and ends at
                    // rest. For example, HAPPY at r = 1/6 gives sin(π/2) × 5/6 ≈ 0.83.
                    val wob = sin(r * PI.toFloat() * (if (mood == BuddyMood.ENCOURAGE) 2f else 3f)) *
                        (1f - r)   // damped wobble
                    // A gentle 3.2 s breathing cycle under every mood.
                    val ph = if (reduced) 0f else sin(time.floatValue * 2f * PI.toFloat() / 3.2f)
                    when (mood) {
                        BuddyMood.HAPPY, BuddyMood.EXCITED -> {
                            val pop = 1f + 0.12f * wob
                            scaleX = pop + 0.01f * ph; scaleY = pop + 0.01f * ph
                            // A negative value lifts the face. EXCITED adds a hop of up to 6 dp on
                            // top of the 12 dp pop.
                            translationY = (-12f * density) * (wob + (if (mood == BuddyMood.EXCITED && !reduced) 0.5f * abs(sin(time.floatValue * 5f)) else 0f))
                        }
                        BuddyMood.ENCOURAGE -> rotationZ = 6f * wob
                        BuddyMood.THINKING -> {      // tilt + slow sway + float
                            rotationZ = 5f + 1.5f * ph
                            translationY = (2f * density) * ph
                        }
                        BuddyMood.LISTENING -> {     // lean in
                            scaleX = 1.02f + 0.01f * ph; scaleY = 1.02f + 0.01f * ph
                            rotationZ = -3f
                        }
                        BuddyMood.SLEEPY -> {
                            rotationZ = -6f + 2f * ph
                            translationY = (3f * density) * ph
                        }
                        BuddyMood.LOOKING -> rotationZ = -4f
                        BuddyMood.CALM -> { scaleX = 1f + 0.012f * ph; scaleY = 1f + 0.012f * ph }
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(buddyDrawable()),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            Canvas(Modifier.fillMaxSize()) {
                for (eye in eyes) {
                    drawEye(
                        eye, skin, gx.value, gy.value, blink.value, mood, time.floatValue,
                    )
                }
            }
        }
        Canvas(Modifier.fillMaxSize()) { drawExtras(mood, time.floatValue, reduced) }
        // Emoji badge in the corner for the strongest moods.
        if (showBadge) badgeFor(mood)?.let { glyph ->
            Text(glyph, Modifier.align(Alignment.TopEnd), style = MaterialTheme.typography.headlineMedium)
        }
    }
}

// Animates both gaze axes together and returns once both are done.
private suspend fun launchBoth(
    x: Animatable<Float, AnimationVector1D>,
    y: Animatable<Float, AnimationVector1D>,
    tx: Float,
    ty: Float,
    ms: Int,
): AnimationResult<Float, AnimationVector1D> = coroutineScope {
    // The x glide runs as a child while y runs inline, and coroutineScope returns only after both
    // finish. The caller's delay therefore starts after the glide.
    launch { x.animateTo(tx, tween(ms, easing = FastOutSlowInEasing)) }
    y.animateTo(ty, tween(ms, easing = FastOutSlowInEasing))
}

private fun moodWords(m: BuddyMood): String {
    val n = BuddyNames.current
    return when (m) {
        BuddyMood.HAPPY -> "$n is happy"
        BuddyMood.EXCITED -> "$n is excited"
        BuddyMood.ENCOURAGE -> "$n says: you can do it"
        BuddyMood.THINKING -> "$n is thinking"
        BuddyMood.LISTENING -> "$n is listening"
        BuddyMood.SLEEPY -> "$n is getting sleepy"
        BuddyMood.LOOKING -> "$n is looking at the question"
        BuddyMood.CALM -> "$n, your study buddy"
    }
}

/** A corner emoji for the biggest wins; every other mood stays clean. */
private fun badgeFor(m: BuddyMood): String? = when (m) {
    BuddyMood.HAPPY -> "\uD83D\uDE04"   // 😄 a small smile
    BuddyMood.EXCITED -> "\uD83E\uDD29" // 🤩 wide-eyed star face
    BuddyMood.ENCOURAGE -> "\uD83D\uDCAA" // 💪 pep talk
    else -> null
}

// ── Eye: white, clipped pupil, closing lid, happy squint ────────────────────
private fun DrawScope.drawEye(
    e: Eye,
    skin: Color,
    gazeX: Float,
    gazeY: Float,
    blink: Float,
    mood: BuddyMood,
    t: Float,
) {
    // Eye socket on screen, computed from the fractions.
    val cx = e.cx * size.width
    val cy = e.cy * size.height
    // socket shrunk by 5%
    val rx = e.rx * size.width * 0.95f
    val ry = e.ry * size.height * 0.95f
    val socket = Rect(cx - rx, cy - ry, cx + rx, cy + ry)
    val clip = Path().apply { addOval(socket) }

    // The white of the eye, then everything else clipped to the socket.
    drawPath(clip, Color.White)
    clipPath(clip, ClipOp.Intersect) {
        // The pupil is 31% of the smaller radius, or 40% for EXCITED.
        val pr = min(rx, ry) * (if (mood == BuddyMood.EXCITED) 0.40f else 0.31f)
        // The pupil travels across the socket, its center kept 1.05x its
        // radius from the edge.
        val slack = pr * 1.05f
        val px = cx + gazeX.coerceIn(-1f, 1f) * (rx - slack)
        val py = cy + gazeY.coerceIn(-1f, 1f) * (ry - slack)
        // Round pupil plus a glint dot (two for EXCITED).
        drawCircle(INK, pr, Offset(px, py))
        drawCircle(Color.White, pr * 0.34f, Offset(px - pr * 0.35f, py - pr * 0.38f))
        if (mood == BuddyMood.EXCITED) {
            drawCircle(Color.White, pr * 0.16f, Offset(px + pr * 0.38f, py + pr * 0.30f))
        }

        // Lid: skin comes down from the top of the socket with an ink edge.
        val droop = if (mood == BuddyMood.SLEEPY) (0.58f + 0.08f * sin(1.6f * t)) else 0f
        // Blinks never open an eye past its mood lid. SLEEPY stays at least 0.50 shut and
        // ENCOURAGE at least 0.08, while blink drives the rest.
        val shut = max(blink, max(droop, if (mood == BuddyMood.ENCOURAGE) 0.08f else 0f))
        // Skip the lid when it would be under 1% shut.
        if (shut > 0.01f) {
            // shut = 0.5 puts the edge at cy, and shut = 1 puts it at socket.bottom, covering the
            // whole eye.
            val lidY = socket.top + 2f * ry * shut   // closing edge, moves down as the eye shuts
            // The edge is a quadratic curve with its control point dip below lidY, so its middle
            // sags only dip / 2. At shut = 1 that is 0.125 ry.
            val dip = ry * 0.25f * shut
            // Extend the skin 2 px past the socket so the fill covers the oval's edge.
            val bg = 2f
            val line = Path().apply {
                moveTo(socket.left - bg, socket.top - bg)
                lineTo(socket.right + bg, socket.top - bg)
                lineTo(socket.right + bg, lidY)
                quadraticBezierTo(cx, lidY + dip, socket.left - bg, lidY)   // sagging lid edge
                close()
            }
            drawPath(line, skin)
            // ink line along the lid edge
            val closedCurve = Path().apply {
                moveTo(socket.left, lidY); quadraticBezierTo(cx, lidY + dip, socket.right, lidY)
            }
            drawPath(closedCurve, INK, style = Stroke(min(rx, ry) * 0.09f))
        }

        // HAPPY: skin rises from below into an arch, with an ink line on top.
        if (mood == BuddyMood.HAPPY) {
            val bg = 2f
            val kiss = ry * 0.15f
            val crest = cy + ry * 0.55f              // where the arch ends
            // The curve only passes halfway to its control point, so the arch's visible peak is at
            // cy + 0.175 ry, not cy - 0.2 ry. For example, crest = cy + 0.55 ry and top = cy - 0.2
            // ry give (2 × 0.55 - 2 × 0.2) / 4 = 0.175.
            val top = kiss + cy - ry * 0.35f         // arch peak
            val wet = Path().apply {
                moveTo(socket.left - bg, socket.bottom + bg)   // anchor below-left
                lineTo(socket.left - bg, crest)                // left wall UP
                quadraticBezierTo(cx, top, socket.right + bg, crest) // the arch
                lineTo(socket.right + bg, socket.bottom + bg)  // right wall down
                close()
            }
            drawPath(wet, skin)
            // ink line along the arch
            drawPath(
                Path().apply { moveTo(socket.left, crest); quadraticBezierTo(cx, top, socket.right, crest) },
                INK, style = Stroke(min(rx, ry) * 0.09f),
            )
        }
    }
}

// ── The mood marks drawn around the face ────────────────────────────────────
private fun DrawScope.drawExtras(mood: BuddyMood, t: Float, reduced: Boolean) {
    // One unit is 1% of the width, so every mark scales with the face.
    val px = size.width / 100f
    when (mood) {
        BuddyMood.EXCITED -> {
            // five stars circling the buddy
            val colors = listOf(Color(0xFFFFC83D), Color(0xFFFF8FB1), Color(0xFF7CC4A4))
            for (i in 0 until 5) {
                // The stars are spaced 72° apart and turn at 60° per second, one lap every 6 s.
                // Both axes use width, so the ring assumes a square box.
                val ang = (i * 72f + (if (reduced) 0f else 60f * t)) * PI.toFloat() / 180f
                val center = size.width / 2
                star(
                    Offset(cos(ang) * 0.47f * size.width + center, center + sin(ang) * 0.47f * size.width),
                    (2.5f + i % 2) * px,
                    colors[i % colors.size],
                )
            }
        }
        BuddyMood.THINKING -> {
            // three thought bubbles above the head
            val bubbles = listOf(Triple(0.8f, 0.2f, 2.2f), Triple(0.87f, 0.11f, 3.2f), Triple(0.95f, 0.02f, 4.4f))
            bubbles.forEachIndexed { i, (bx, by, r) ->
                if (!reduced && (t * 2f).toInt() % 4 < i) return@forEachIndexed // staggered pop-in
                val center = Offset(bx * size.width, by * size.width + 4 * px)
                drawCircle(Color.White, r * px, center)
                drawCircle(INK, r * px, center, style = Stroke(0.8f * px))
            }
        }
        BuddyMood.LISTENING -> {
            // sound arcs pulsing on the right side
            val ear = Offset(0.88f * size.width, 0.52f * size.width)
            repeat(3) { k ->
                val p = if (reduced) 1f else ((t * 1.4f + k * 0.33f) % 1f)
                val rr = (6f + k * 5f) * px
                // The sweep spans -40° to 40°, so the arcs open toward the right.
                drawArc(
                    color = Color(0xFF6750A4).copy(alpha = if (reduced) 0.6f else 0.8f * (1f - p)),
                    startAngle = -40f, sweepAngle = 80f, useCenter = false,
                    topLeft = Offset(ear.x - rr, ear.y - rr), size = Size(rr * 2, rr * 2),
                    style = Stroke(1.6f * px),
                )
            }
        }
        BuddyMood.SLEEPY -> {
            // two rising "z"s
            repeat(2) { k ->
                val life = if (reduced) 0.5f + k * 0.3f else ((t * 0.35f + k * 0.5f) % 1f)
                // Over one life a z rises 22 units and drifts 8 right.
                val origin = Offset(size.width * 0.8f + 8 * life * px, 0.3f * size.width - 22 * life * px)
                val s = (3f + k * 1.5f) * px
                zee(origin, s, INK.copy(alpha = if (reduced) 0.8f else 1f - life * 0.8f))
            }
        }
        else -> Unit
    }
}

private fun DrawScope.star(c: Offset, r: Float, color: Color) {
    val path = Path()
    // There are 8 vertices 45° apart, alternating between r and 0.4 r, which makes a four-pointed
    // star.
    repeat(8) { i ->
        val rad = if (i % 2 == 0) r else r * 0.4f
        val a = i * PI.toFloat() / 4f
        val p = Offset(c.x + cos(a) * rad, c.y + sin(a) * rad)
        if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
    }
    path.close()
    drawPath(path, color)
}

private fun DrawScope.zee(at: Offset, s: Float, color: Color) {
    val path = Path().apply {
        moveTo(at.x, at.y); lineTo(at.x + s, at.y)
        lineTo(at.x, at.y + s); lineTo(at.x + s, at.y + s)
    }
    drawPath(path, color, style = Stroke(0.22f * s))
}
