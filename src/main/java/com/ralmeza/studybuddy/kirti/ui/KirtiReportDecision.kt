/*
 * Renders a chosen decision as two lines of ink-coloured text: a bold label picked from the
 * decision string, then the decision's time as formatted by KirtiRules.showTime.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.KDecision
import com.ralmeza.studybuddy.kirti.KHomework
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
fun ColumnScope.KirtiReportDecision(decision: KDecision, homework: KHomework) {
    // "reward" and "parent_defined" share one label and "fixup" has its own. Every other string,
    // including unknown ones, gets the repeat wording, which includes the name BuddyNames.of
    // returns for the child and teacher.
    Text(
        text = when (decision.decision) {
            "reward", "parent_defined" -> "🎁 Reward chosen"
            "fixup" -> "✎ Fix-up round chosen"
            else -> "↺ Repeat chosen — ${BuddyNames.of(homework.childId, homework.teacherName)} will go through it again"
        },
        color = BrandTokens.ink,
        fontWeight = FontWeight.SemiBold,
    )
    Text(text = KirtiRules.showTime(decision.at), color = BrandTokens.ink)
}
