/*
 * Draws achievement medals purely from Canvas geometry and lays them out on a pastel shelf.
 * MedalShowcase sorts achievements by tier, splits them into rows of three, and shows each one as
 * a Medal plus a caption from medalTitle. Medal colours its disc through medalColor and builds its
 * ribbon and star shapes with the geometry helpers at the end. The reduced-motion setting is read
 * once and passed down as the animated flag, so the shine either loops or rests at the centre.
 */
package com.ralmeza.studybuddy.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.data.Achievement
import com.ralmeza.studybuddy.ui.design.LocalReducedMotion
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.skillLabel
import kotlin.math.cos
import kotlin.math.sin

/**
 * Achievements rendered as little medals, with a soft shine-sweep that
 * respects Reduced motion. Zero images; everything is drawn geometry.
 */

private fun medalColor(code: String): Color = when (code) {
    "rank_platinum" -> Color(0xFF7FD1E3)
    "rank_gold" -> Color(0xFFFFC93C)
    "rank_bronze" -> Color(0xFFCD7F32)
    "rank_silver" -> Color(0xFFB8C0C8)
    else -> BrandTokens.action // other medals use the action colour
}

/**
 * The four rank codes get fixed titles. Any other code falls back to the subject's skill label,
 * and a null subject is replaced before skillLabel is called.
 */
private fun medalTitle(a: Achievement): String = when (a.code) {
    "rank_platinum" -> "Platinum Explorer"
    "rank_gold" -> "Gold Explorer"
    "rank_bronze" -> "Bronze Explorer"
    "rank_silver" -> "Silver Explorer"
    else -> "${skillLabel(a.subject ?: "")} badge"
}

/** One medal: ribbon tails, a lit disc with a five-point star and a diagonal shine sweep. */
@Composable
fun Medal(code: String, modifier: Modifier = Modifier, diameter: Dp = 72.dp, animated: Boolean = true) {
    // When animated, the shine fraction runs from 0 to 1 over 1600 ms and back again, without end.
    // Otherwise it is a constant 0.5 held in remembered state, so both branches give a
    // State<Float> read through .value.
    val shine = if (animated) {
        rememberInfiniteTransition(label = "medal").animateFloat(
            0f, 1f,
            infiniteRepeatable(tween(1600), RepeatMode.Reverse),
            label = "shine",
        )
    } else remember { mutableFloatStateOf(0.5f) }
    val base = medalColor(code)
    Canvas(
        modifier.size(diameter).semantics { contentDescription = "$code medal" },
    ) {
        // The radius comes from the smaller side of the canvas. With the default 72 dp diameter, r
        // is 0.34 × 72 ≈ 24.5 dp and the centre sits at about 33.1 dp down.
        val center = Offset(size.width / 2f, size.height * 0.46f)
        val r = size.minDimension * 0.34f
        // Ribbon (blush + peach tails).
        drawPath(ribbon(center, r, left = true), BrandTokens.blush)
        drawPath(ribbon(center, r, left = false), BrandTokens.peach)
        // Disc with a lit face + star.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color.White.copy(alpha = 0.9f), base),
                center = Offset(center.x - r * 0.3f, center.y - r * 0.3f),
                radius = r * 1.6f,
            ),
            radius = r,
            center = center,
        )
        // A thin white rim whose width is 8% of the radius.
        drawCircle(
            Color.White.copy(alpha = 0.6f),
            radius = r,
            center = center,
            style = Stroke(width = r * 0.08f),
        )
        drawPath(
            star(center, r * 0.6f),
            Color.White.copy(alpha = 0.85f),
        )
        // Shine sweep.
        val sx = size.width * shine.value
        // sx follows the shine value across the full canvas width. At 0.5 on a 72 dp canvas it is
        // 36 dp. The line runs from the top of the disc to its bottom and leans 0.4 r to the left.
        drawLine(
            Color.White.copy(alpha = 0.5f),
            Offset(sx, center.y - r),
            Offset(sx - r * 0.4f, center.y + r),
            strokeWidth = r * 0.18f,
        )
    }
}

/** The shelf: every earned medal in a pastel card, sorted by tier, three per row. */
@Composable
fun MedalShowcase(achievements: List<Achievement>, modifier: Modifier = Modifier) {
    // Read once here and handed to every Medal as animated = !reduced.
    val reduced = LocalReducedMotion.current
    Pastel(BrandTokens.lilac, modifier) {
        Text("My medals", color = BrandTokens.ink, style = MaterialTheme.typography.titleLarge)
        if (achievements.isEmpty()) {
            Text(
                "Finish sessions and master skills to earn medals!",
                color = BrandTokens.inkSoft, style = MaterialTheme.typography.bodyMedium,
            )
            // This exits only the Pastel content lambda, so the heading and the hint still render.
            return@Pastel
        }
        // Higher tier first.
        val sorted = achievements.sortedByDescending { it.tier }
        // sortedByDescending is stable, so equal tiers keep their input order. chunked(3) then
        // forms the rows: seven medals give rows of 3, 3 and 1.
        sorted.chunked(3).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { a ->
                    Column(Modifier.width(96.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Each 96 dp column is wider than the 72 dp default medal, which leaves
                        // side room for the caption.
                        Medal(a.code, animated = !reduced)
                        Text(
                            medalTitle(a), color = BrandTokens.ink,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

// --- geometry -----------------------------------------------------------

private fun DrawScope.ribbon(c: Offset, r: Float, left: Boolean): Path {
    // dir mirrors every x offset. Each tail starts 0.5 r out at centre height, runs to a tip 1.1 r
    // out and 2.2 r down, notches back to 0.4 r out and 1.8 r down, then closes at 0.6 r below the
    // centre.
    val dir = if (left) -1f else 1f
    return Path().apply {
        moveTo(c.x + dir * r * 0.5f, c.y)
        lineTo(c.x + dir * r * 1.1f, c.y + r * 2.2f)
        lineTo(c.x + dir * r * 0.4f, c.y + r * 1.8f)
        lineTo(c.x, c.y + r * 0.6f)
        close()
    }
}

/**
 * Ten vertices, 36° (π/5) apart, alternate between the outer radius r and an inner radius of 0.45
 * r. Starting at −90° puts the first point straight up, because Compose y grows downward.
 */
private fun star(c: Offset, r: Float): Path = Path().apply {
    for (i in 0 until 10) {
        val rr = if (i % 2 == 0) r else r * 0.45f
        val a = Math.PI / 5 * i - Math.PI / 2
        val x = c.x + rr * cos(a).toFloat()
        val y = c.y + rr * sin(a).toFloat()
        // Only the first vertex starts the path, and close() joins the last inner point back to
        // it.
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}
