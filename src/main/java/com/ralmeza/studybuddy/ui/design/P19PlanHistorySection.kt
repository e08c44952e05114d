/*
 * Places the plan history text inside a lilac Pastel card.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
internal fun P19PlanHistorySection(historyText: String) {
    Pastel(color = BrandTokens.lilac) {
        P19PlanHistoryContent(historyText)
    }
}
