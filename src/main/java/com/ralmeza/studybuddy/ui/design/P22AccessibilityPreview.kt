/*
 * Shows a sample sentence at the chosen text size so the user can judge it, followed by a note
 * when captions are on.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.ralmeza.studybuddy.data.AccessibilityPrefs
import com.ralmeza.studybuddy.ui.BrandTokens

internal class P22AccessibilityPreview(
    private val previewSp: Int,
    private val prefs: AccessibilityPrefs,
) {
    @Composable
    fun ColumnScope.Content() {
        Eyebrow("Preview")
        // Copies titleLarge and replaces only the font size, so the rest of the title style is
        // kept; a previewSp of 20 renders at 20.sp.
        Text(
            "Let's try one small step.",
            style =
                MaterialTheme.typography.titleLarge.copy(
                    fontSize = previewSp.sp,
                ),
            color = BrandTokens.ink,
        )
        // Only the captions flag affects this preview; the other prefs flags change nothing here.
        if (prefs.captions) {
            Text("Captions on", style = smallStyle(), color = BrandTokens.inkSoft)
        }
    }
}
