package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.ui.BrandTokens

/** Usage item content: the included allowance line. */
internal val P18UsageItemContent: @Composable ColumnScope.(
    allowance: String,
) -> Unit = { allowance ->
    Text(
        "Included allowance: $allowance",
        style = MaterialTheme.typography.titleSmall,
        color = BrandTokens.ink,
    )
}
