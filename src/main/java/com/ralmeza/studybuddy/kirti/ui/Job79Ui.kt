package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import com.ralmeza.studybuddy.kirti.Job79Rules
import com.ralmeza.studybuddy.kirti.KCoins
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.CountText
import com.ralmeza.studybuddy.ui.design.Eyebrow
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.Space

/** Hint ladder. */
@Composable
fun HintButton(attempt: Int, level: Int, busy: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val b = Job79Rules.hintButton(attempt, level)
    // Stays disabled while busy even if the rules allow a hint, so repeated taps during loading do
    // nothing.
    SecondaryButton(
        text = if (busy) "💡 Thinking of a hint…" else b.label,
        onClick = onClick,
        modifier = modifier.testTag("kirti-hint"),
        enabled = b.enabled && !busy,
    )
}

@Composable
fun HintConfirmDialog(onYes: () -> Unit, onNo: () -> Unit) {
    // Dismissing by back or tapping outside calls onNo, the same as "Keep going", so only the
    // explicit Yes button commits to the hint.
    AlertDialog(
        modifier = Modifier.testTag("kirti-hint-confirm"),
        onDismissRequest = onNo,
        title = { Text("Use a hint?", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.XS)) {
                Text("Choosing a hint will COMPLETE this challenge and give you SILVER " +
                    "(debt) instead of coins.")
                Text(Job79Rules.WARNING,
                    color = Color(0xFF7A4E1B), fontWeight = FontWeight.SemiBold)
                Text("Silver cancels against your coins if you earn any later.",
                    style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(onClick = onYes, modifier = Modifier.testTag("kirti-hint-yes")) {
                Text("Yes, give me a hint", fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onNo, modifier = Modifier.testTag("kirti-hint-no")) {
                Text("Keep going")
            }
        },
    )
}

@Composable
fun HintCard(level: Int, text: String) {
    // Polite live region makes screen readers announce each new hint when it appears, without
    // interrupting speech already in progress.
    Pastel(BrandTokens.butter, Modifier.testTag("kirti-hint-text").semantics { liveRegion = LiveRegionMode.Polite }) {
        Eyebrow("💡 Hint $level")
        Text(text, style = MaterialTheme.typography.titleMedium, color = BrandTokens.ink)
    }
}

/** SILVER shown as DEBT. */
@Composable
fun SilverDebtChip(c: KCoins, large: Boolean = false) {
    CountText(
        text = Job79Rules.silverText(c),
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(DEBT_BG)
            .padding(horizontal = 10.dp, vertical = 2.dp)
            .testTag("kirti-debt"),
        style = if (large) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
        color = DEBT_INK,
        fontWeight = FontWeight.Bold,
        0,
    )
}

@Composable
fun DebtNote(coins: KCoins?, modifier: Modifier = Modifier) {
    // A null line from the rules means there is nothing to show, so no empty pill is drawn.
    val line = Job79Rules.debtLine(coins) ?: return
    Text(
        text = "🙂 $line",
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DEBT_BG)
            .padding(horizontal = Space.M, vertical = Space.XS)
            .testTag("kirti-debt-note"),
        style = MaterialTheme.typography.bodyMedium,
        color = DEBT_INK,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The chip and the note share these colours, so debt looks the same in both places.
 */
val DEBT_BG = Color(0xFFFFE6CC)
val DEBT_INK = Color(0xFF9A4A00)

const val CHEER_MS = 2600L
