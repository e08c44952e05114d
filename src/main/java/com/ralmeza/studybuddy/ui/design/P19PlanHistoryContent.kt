/*
 * Plan-history body that shows the caller's preformatted history text unchanged, in the small
 * style.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.ui.BrandTokens

/**
 * P19PlanHistorySection calls this inside its Pastel content block.
 */
internal val P19PlanHistoryContent: @Composable ColumnScope.(historyText: String) -> Unit =
    { historyText ->
        Text(historyText, style = smallStyle(), color = BrandTokens.ink)
    }
