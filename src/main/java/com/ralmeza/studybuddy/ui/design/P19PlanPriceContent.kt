package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.ui.BrandTokens

/** Monthly price pane content. */
internal val P19PlanPriceContent: @Composable ColumnScope.(priceLine: String) -> Unit = { priceLine ->
    Eyebrow("Monthly price")
    Text(
        priceLine,
        style = MaterialTheme.typography.titleSmall,
        color = BrandTokens.ink,
    )
}
