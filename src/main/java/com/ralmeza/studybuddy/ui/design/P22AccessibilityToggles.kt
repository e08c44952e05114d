/*
 * Shows four accessibility switches driven by one AccessibilityPrefs value. Each switch reports a
 * copy of prefs with only its own flag changed, and the caller is expected to store that copy and
 * rebuild this class with it.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.data.AccessibilityPrefs

internal class P22AccessibilityToggles(
    private val prefs: AccessibilityPrefs,
    private val onChange: (AccessibilityPrefs) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // Arguments are positional, in the order label, sublabel and on state, then the change
        // lambda; a null sublabel shows the label alone.
        ToggleRow(
            "Captions",
            null,
            prefs.captions,
        ) { onChange(prefs.copy(captions = it)) }
        ToggleRow(
            "Read labels aloud",
            null,
            prefs.readLabelsAloud,
        ) { onChange(prefs.copy(readLabelsAloud = it)) }
        ToggleRow(
            "Reduce motion",
            null,
            prefs.reduceMotion,
        ) { onChange(prefs.copy(reduceMotion = it)) }
        // Because every copy starts from the prefs held here, a second flip before a rebuild would
        // not carry over the first one.
        ToggleRow(
            "Celebration sounds",
            null,
            prefs.celebrationSounds,
        ) { onChange(prefs.copy(celebrationSounds = it)) }
    }
}
