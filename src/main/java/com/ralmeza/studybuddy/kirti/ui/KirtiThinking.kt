/*
 * Two Compose views for the Kirti buddy: an animated thinking indicator and a card shown when the
 * weekly talking time is used up. The thinking view drives three values from one infinite
 * transition: a vertical bob, a slight breathing scale and a dot position. The bob and breath are
 * applied to the buddy image through a graphics layer, and the dot position picks which of three
 * dots is highlighted. When reduced motion applies, no transition is created and every value stays
 * at rest. The recharge card keeps no state: the caller owns the sent flag and both callbacks.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.LocalReducedMotion
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.Space
import com.ralmeza.studybuddy.ui.design.systemReducedMotion

/** Buddy for the 'THINKING' state: the buddy gently bobs and breathes, with
 *  three dots beneath lighting up in turn. [label] is the thinking copy; it
 *  becomes the column's contentDescription in a polite liveRegion, so
 *  TalkBack announces the state. Reduced motion: the buddy stays still and
 *  no dot is lit. */
@Composable
fun KirtiThinking(
    label: String,
    size: Dp = 180.dp,
    modifier: Modifier = Modifier,
) {
    // Either the app-level composition local or the system setting is enough on its own to turn
    // motion off.
    val reduced = LocalReducedMotion.current || systemReducedMotion()

    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .testTag("kirti-thinking")
                .semantics {
                    contentDescription = label
                    liveRegion = LiveRegionMode.Polite
                },
        verticalArrangement = Arrangement.spacedBy(Space.S),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Converted with the current density, so at a density of 2.0 the 6.dp travel becomes 12 px
        // each way.
        val bobPx = with(LocalDensity.current) { 6.dp.toPx() }
        // Bob offset in [-1, 1] (scaled by bobPx) and breathing scale.
        var bob = 0f
        var breath = 1f
        // Which of the three dots is lit (truncated to 0, 1, 2); -1 lights none.
        val dots: Float
        // The transition is only remembered while this branch runs. With reduced motion, bob and
        // breath keep their defaults of 0 and 1, and the image sits unmoved at full size.
        if (!reduced) {
            val transition = rememberInfiniteTransition(label = "kirti-thinking")
            // Swings from -1 to 1 in 1200 ms and reverses, so one full up-and-down cycle takes
            // 2400 ms.
            val bobState by transition.animateFloat(
                initialValue = -1f,
                targetValue = 1f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(1200, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse,
                    ),
                label = "bob",
            )
            // Uses a 1000 ms half cycle against the bob's 1200 ms, so the two motions drift in and
            // out of step. The peak of 1.03 is a 3% growth.
            val breathState by transition.animateFloat(
                initialValue = 1f,
                targetValue = 1.03f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(1000, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse,
                    ),
                label = "breath",
            )
            // Restart jumps back to 0 after reaching 3. With linear easing, each dot stays lit for
            // 400 ms: values from 0 up to just under 1 light dot 0, and so on.
            val dotsState by transition.animateFloat(
                initialValue = 0f,
                targetValue = 3f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(1200, easing = LinearEasing),
                        repeatMode = RepeatMode.Restart,
                    ),
                label = "dots",
            )
            // The delegated states are read here, during composition, so each animation frame
            // recomposes this column.
            bob = bobState
            breath = breathState
            dots = dotsState
        } else {
            // -1 matches no dot index, and lit also checks reduced directly.
            dots = -1f
        }

        Image(
            painter = painterResource(buddyDrawable()),
            contentDescription = null, // the column's label carries meaning
            modifier =
                Modifier.size(size).graphicsLayer {
                    // A bob of -1 lifts the image by bobPx and a bob of 1 lowers it, since
                    // positive translationY moves content down.
                    translationY = bob * bobPx
                    scaleX = breath
                    scaleY = breath
                },
            contentScale = ContentScale.Fit,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.S),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            repeat(3) { i ->
                val lit = !reduced && dots.toInt() == i
                Box(
                    modifier =
                        Modifier
                            .size(12.dp)
                            .graphicsLayer {
                                // The 25% growth takes a 12.dp dot to about 15.dp on screen. It
                                // happens in the graphics layer, so the neighbouring dots in the
                                // Row are not pushed apart.
                                scaleX = if (lit) 1.25f else 1f
                                scaleY = if (lit) 1.25f else 1f
                            }
                            .clip(CircleShape)
                            .background(if (lit) BrandTokens.action else BrandTokens.lilac),
                )
            }
        }
        // The label also appears as visible text, even though the column's semantics already
        // announce it.
        Text(
            text = label,
            style = MaterialTheme.typography.titleMedium,
            color = BrandTokens.ink,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Card shown when the talking time with [teacher] is used up. While [sent]
 *  is false the child can ask a grown-up to recharge; once true, a
 *  confirmation replaces the button. */
@Composable
fun KirtiRechargeCard(
    teacher: String,
    onRecharge: () -> Unit,
    onBack: () -> Unit,
    sent: Boolean,
) {
    Pastel(
        color = BrandTokens.butter,
        modifier = Modifier.testTag("kirti-recharge"),
    ) {
        Text(
            text = "$teacher needs a recharge",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = BrandTokens.ink,
        )
        Text(
            text = "This week's talking time with $teacher is used up. " +
                "A grown-up can recharge, or it refills next Monday.",
            color = BrandTokens.ink,
        )
        // The card does not change sent itself. After onRecharge fires, the caller must pass sent
        // = true to swap the button for the confirmation.
        if (sent) {
            Text(
                text = "We told your grown-up. Thank you!",
                color = BrandTokens.ink,
                modifier = Modifier.testTag("kirti-recharge-sent"),
            )
        } else {
            PrimaryButton(
                "Ask a grown-up to recharge",
                modifier = Modifier.testTag("kirti-recharge-ask"),
                onClick = onRecharge,
            )
        }
        // Back is offered both before and after the request is sent.
        SecondaryButton("Back", onClick = onBack)
    }
}
