/*
 * Plan-terms body that shows the terms string as bodySmall text in ink colour. No trimming or
 * reformatting is applied.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.ui.BrandTokens

internal val P19PlanTermsContent: @Composable ColumnScope.(terms: String) -> Unit =
    { terms ->
        Text(
            terms,
            style = MaterialTheme.typography.bodySmall,
            color = BrandTokens.ink,
        )
    }
