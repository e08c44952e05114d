package com.ralmeza.studybuddy.reminders

/** The next occurrence to arm for one reminder slot. */
data class NotificationArm(
    val childId: String,
    val slotId: String,
    val atMillis: Long,
    val title: String,
    val text: String,
    /** PendingIntent request code for this slot. */
    val requestCode: Int,
)
