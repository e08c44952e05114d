/*
 * Wraps one evidence string as a composable that can only be invoked inside a Column scope,
 * drawing it as small text in the brand ink colour.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.ui.BrandTokens

internal class EvidenceText(private val evidence: String) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(evidence, style = smallStyle(), color = BrandTokens.ink)
    }
}
