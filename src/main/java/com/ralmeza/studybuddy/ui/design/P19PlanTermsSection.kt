/*
 * Shows the plan terms inside a white Pastel card rather than a lilac one.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun P19PlanTermsSection(
    terms: String,
) {
    Pastel(color = Color.White) {
        P19PlanTermsContent(terms)
    }
}
