package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.kirti.Job79Rules
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.CountText
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.Space

// ── Active-time timer chip ────────────────────────────────────────────────────
@Composable
fun TimerChip(activeSeconds: Long, paused: Boolean, modifier: Modifier = Modifier) {
    CountText(
        Job79Rules.clock(activeSeconds) + (if (paused) "  ⏸" else ""),
        modifier
            .clip(RoundedCornerShape(50))
            .background(if (paused) BrandTokens.Line else BrandTokens.Mint)
            .padding(horizontal = Space.M, vertical = Space.XS)
            .semantics {
                // Reads minutes and seconds aloud instead of the clock text. Minutes are not
                // wrapped at 60, so 3725 seconds is spoken as "62 minutes 5 seconds". Keep the
                // paused suffix in step with the chip text above.
                contentDescription = "Active time today " + activeSeconds / 60 + " minutes " +
                    activeSeconds % 60 + " seconds" + (if (paused) ", paused" else "")
            }
            .testTag("kirti-timer"),
        MaterialTheme.typography.titleMedium,
        BrandTokens.Ink,
        FontWeight.Bold,
        0,
    )
}

// ── Idle-pause overlay ────────────────────────────────────────────────────────
@Composable
fun PausedOverlay(bySystem: Boolean, onResume: () -> Unit) {
    // The whole scrim is one button: a tap anywhere calls onResume, with no ripple because
    // indication is null.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC2E2440)) // translucent scrim
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onResume,
            )
            .semantics { contentDescription = "Paused. Tap to keep going" }
            .testTag("kirti-paused-overlay"),
        contentAlignment = Alignment.Center,
    ) {
        // The first padding sits outside the clip and keeps the card off the screen edges. The
        // second comes after the white background, so it insets the text inside the card.
        Column(
            modifier = Modifier
                .padding(Space.XL)
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White)
                .padding(Space.XL),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Space.S),
        ) {
            Text("⏸", style = MaterialTheme.typography.displaySmall)
            Text(
                "Paused - tap to keep going",
                style = MaterialTheme.typography.titleLarge,
                color = BrandTokens.Ink, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
            )
            // bySystem picks the idle-timeout wording; otherwise the message gives no cause for
            // the pause.
            Text(
                if (bySystem) "Nothing happened for a minute, so the timer stopped. It only counts when you are working."
                else "The timer stopped. It only counts when you are working.",
                style = MaterialTheme.typography.bodyLarge,
                color = BrandTokens.InkSoft, textAlign = TextAlign.Center,
            )
            // This calls the same onResume as the scrim, so both routes resume the timer the same
            // way.
            PrimaryButton(
                "▶ Keep going",
                onClick = onResume,
                modifier = Modifier.testTag("kirti-keep-going"),
            )
        }
    }
}
