/*
 * Draws the score block for the latest attempt, letting the caller's local override map change
 * what is shown. Overrides are counted per question, and the headline source is picked from
 * overrides, then improvement, then the plain score. Because the map is read through local.value
 * during composition, changing it recomposes this block.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

import com.ralmeza.studybuddy.kirti.KAttempt
import com.ralmeza.studybuddy.kirti.KHomework
import com.ralmeza.studybuddy.kirti.KImprovement
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.OverrideRules
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Eyebrow

@Composable
fun ColumnScope.KirtiReportScore(homework: KHomework, last: KAttempt, improvement: KImprovement?, local: MutableState<Map<String, Boolean?>>) {
    Eyebrow("Score")
    // A question with no matching graded item is passed to OverrideRules.overridden as null; the
    // count is how many questions it reports as overridden.
    val correctedCount = homework.questions.count { q ->
        val graded = last.items.find { it.questionId == q.id }
        OverrideRules.overridden(q, graded, local.value)
    }
    val score = OverrideRules.score(homework, last, local.value)
    // Any override wins: a score pair of (7, 10) reads "7 of 10 right". Without overrides, an
    // improvement shows from → to over the attempt's total, and a null total is shown as 0.
    // Otherwise the text comes from KirtiRules.score.
    val headline = when {
        correctedCount > 0 -> "${score.first} of ${score.second} right"
        improvement != null -> "${fmt(improvement.from)} → ${fmt(improvement.to)} of ${fmt(last.total ?: 0.0)}"
        else -> KirtiRules.score(last)
    }
    Text(
        text = headline,
        color = BrandTokens.ink,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineMedium,
    )
    // Singular "answer" only when exactly one was overridden; the testTag lets UI tests find this
    // line.
    if (correctedCount > 0) {
        val what = if (correctedCount == 1) "answer" else "answers"
        Text(
            text = "$correctedCount $what marked correct by you",
            modifier = Modifier.testTag("kirti-report-checked"),
            color = BrandTokens.ink,
        )
    }
    // Shown only when the homework has a report whose summary is non-null and not blank.
    homework.report?.summary?.takeIf { it.isNotBlank() }?.let { summary ->
        Text(text = summary, color = BrandTokens.ink)
    }
}
