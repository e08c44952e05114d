/*
 * Shows four reminder switches driven by one ReminderPrefs value. Flipping one passes onChange a
 * copy with only that flag changed, and the caller stores it and rebuilds this class.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.data.ReminderPrefs

internal class P24RemindersToggles(
    private val prefs: ReminderPrefs,
    private val onChange: (ReminderPrefs) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // A null sublabel means the row shows only its label; prefs.homework supplies the current
        // on state.
        ToggleRow("Homework & classwork", null, prefs.homework) {
            onChange(prefs.copy(homework = it))
        }
        ToggleRow("Recall practice", null, prefs.recall) {
            onChange(prefs.copy(recall = it))
        }
        ToggleRow("Play & creative breaks", null, prefs.play) {
            onChange(prefs.copy(play = it))
        }
        ToggleRow("Parent daily summary", null, prefs.parentSummary) {
            onChange(prefs.copy(parentSummary = it))
        }
    }
}
