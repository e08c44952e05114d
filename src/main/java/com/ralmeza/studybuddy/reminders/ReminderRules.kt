package com.ralmeza.studybuddy.reminders

import com.ralmeza.studybuddy.tutor.QuietHours
import java.time.LocalTime

/**
 * Pure rules for the homework reminder.
 *
 * Reminds only during the chosen reminder hour, only while there is pending homework, only
 * outside quiet hours, and only within the first [WINDOW_MINUTES] minutes after the hour.
 * No reminder hour set ⇒ never remind.
 */
object ReminderRules {

    /**
     * Reminders fire only in minutes 0 to 14 of the reminder hour.
     */
    const val WINDOW_MINUTES = 15

    fun shouldRemind(
        now: LocalTime,
        reminderHour: Int?,
        quietStart: LocalTime,
        quietEnd: LocalTime,
        pendingHomework: Int
    ): Boolean {
        if (reminderHour == null) return false
        if (pendingHomework == 0) return false
        // A reminderHour outside 0..23 never equals now.hour, so it never reminds.
        if (now.hour != reminderHour) return false
        if (now.minute >= WINDOW_MINUTES) return false
        return !QuietHours.isQuiet(now, quietStart, quietEnd)
    }
}
