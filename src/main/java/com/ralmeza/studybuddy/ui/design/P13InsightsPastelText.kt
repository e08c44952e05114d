/*
 * Renders a string as a Text in the brand ink colour with the shared small text style.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
internal fun P13InsightsPastelText(text: String) {
    Text(
        text,
        color = BrandTokens.ink,
        style = smallStyle(),
    )
}
