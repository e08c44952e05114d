/*
 * Builds a reminder sheet that asks the user to start a planned session now, later or not at all.
 * Each of the three actions only calls its matching callback, so the caller owns what happens
 * next, including any dismissal or rescheduling.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.ui.BrandTokens

internal class ReminderSheetContent(
    private val task: String,
    private val onStart: () -> Unit,
    private val onSnooze: () -> Unit,
    private val onNotNow: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // One shape, with large top corners and smaller bottom corners, is used for both clip and
        // border, so the one-dp outline follows the clipped edge exactly.
        Column(
            verticalArrangement = Arrangement.spacedBy(Space.M),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Space.cardRadius, Space.cardRadius, Space.L, Space.L))
                .background(Color.White)
                .border(1.dp, BrandTokens.line, RoundedCornerShape(Space.cardRadius, Space.cardRadius, Space.L, Space.L))
                .padding(Space.XL),
        ) {
            Text("Ready to learn a little?", style = MaterialTheme.typography.headlineSmall, color = BrandTokens.ink)
            // The task text is inserted as given; for example, "Maths" reads "Your Maths session
            // is planned for now."
            Body("Your $task session is planned for now.")
            PrimaryButton("Let's start", onClick = onStart)
            // The ten-minute delay appears only in the label; this class just calls onSnooze.
            SecondaryButton("In 10 minutes", onClick = onSnooze)
            // The actions run from most to least emphasis: primary button, secondary button, then
            // a text link.
            TextLink("Not now", onClick = onNotNow)
        }
    }
}
