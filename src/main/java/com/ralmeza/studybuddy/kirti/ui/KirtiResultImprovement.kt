/*
 * Shows one title-sized line celebrating the change from improvement.from to improvement.to, each
 * formatted through fmt; no total is shown, unlike the score headline.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ralmeza.studybuddy.kirti.KImprovement
import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
fun ColumnScope.KirtiResultImprovement(improvement: KImprovement) {
    Text(
        text = "You improved: ${fmt(improvement.from)} → ${fmt(improvement.to)} right!",
        color = BrandTokens.ink,
        style = MaterialTheme.typography.titleMedium,
    )
}
