/*
 * Shows a guided tour one step at a time on a card over a dimmed full-screen backdrop. The only
 * state kept here is the current step index. The step shown, the counter text and the button label
 * are all worked out from that index on each recomposition. The primary button moves the index
 * forward until the last step, where it calls onDone instead. Skip calls onSkip from any step.
 */
package com.ralmeza.studybuddy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.ui.design.M10Sheet
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.Space
import com.ralmeza.studybuddy.ui.design.TextLink

/**
 * Coach-mark tour overlay: a translucent scrim with a lilac coach card anchored
 * bottom-center, showing the step indicator and the current step's content.
 * The tour can always be skipped.
 *
 * [steps] comes from [TutorialSteps.forRole]. [onSkip] / [onDone] end the tour;
 * an empty [steps] list finishes it right away.
 */
@Composable
fun CoachMarkOverlay(
    steps: List<TutorialStep>,
    onSkip: () -> Unit,
    onDone: () -> Unit,
) {
    // An empty list has nothing to show, so onDone is called and nothing is drawn.
    if (steps.isEmpty()) { onDone(); return }
    // rememberSaveable keeps the index across configuration changes, so the tour resumes on the
    // same step instead of going back to the first.
    var index by rememberSaveable { mutableIntStateOf(0) }
    // getOrElse shows the last step if the index is out of range, rather than throwing an
    // exception.
    val step = steps.getOrElse(index) { steps.last() }
    // With four steps, isLast becomes true at index 3. Using >= also counts any index past the end
    // as last, so the button finishes the tour instead of advancing further.
    val isLast = index >= steps.lastIndex

    Box(
        Modifier.fillMaxSize().background(Color(0x99332641)),
        contentAlignment = Alignment.BottomCenter,
    ) {
        M10Sheet {
            Pastel(
                BrandTokens.lilac,
                Modifier.padding(Space.XL),
            ) {
                // The counter is 1-based: index 0 of a four-step list reads "Step 1 of 4".
                Text(
                    "Step ${index + 1} of ${steps.size}",
                    color = BrandTokens.inkSoft,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    step.title,
                    color = BrandTokens.ink,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    step.body,
                    color = BrandTokens.ink,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.S),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Skip and the primary button both have weight 1f, so they split the row's
                    // width equally.
                    TextLink("Skip", Modifier.weight(1f), onClick = onSkip)
                    PrimaryButton(
                        label = if (isLast) "Done" else "Next",
                        modifier = Modifier.weight(1f),
                        onClick = { if (isLast) onDone() else index += 1 },
                    )
                }
                // small bottom gap
                Box(Modifier.padding(bottom = 4.dp))
            }
        }
    }
}
