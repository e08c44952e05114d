/*
 * Draws one pill per reminder hour in a flow row, flagging the one equal to the profile's reminder
 * hour and saving a tapped hour for childId.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.AppViewModel
import com.ralmeza.studybuddy.data.ChildProfile

internal class SetupFlowHourPills(
    private val profile: ChildProfile?,
    private val model: AppViewModel,
    private val childId: String,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Hours run 16 to 19; a null profile, or an hour outside this list, flags no pill.
        listOf(16, 17, 18, 19).forEach { h ->
            Pill(hourLabel(h), profile?.reminderHour == h) {
                model.setReminderHour(childId, h)
            }
        }
    }
}
