/*
 * Renders the action area of one day row in the enclosing column: a status line once the row is
 * done, otherwise a Done pill plus, when allowed, a snooze pill, each passing the row id to its
 * callback.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color

internal class DayRowItemContent(
    private val row: DayRow,
    private val onDone: (String) -> Unit,
    private val onSnooze: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.invoke() {
        if (row.done) {
            StatusLine("✓", "Done")
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.S),
                verticalAlignment = Alignment.Top,
            ) {
                Pill("Done", container = Color.White) { onDone(row.id) }
                // When canSnooze is false the snooze pill is left out entirely rather than shown
                // disabled, so Done stands alone.
                if (row.canSnooze) {
                    Pill("In 10 minutes", container = Color.White) { onSnooze(row.id) }
                }
            }
        }
    }

}
