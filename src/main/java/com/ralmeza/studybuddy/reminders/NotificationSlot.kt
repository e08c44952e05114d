package com.ralmeza.studybuddy.reminders

import kotlinx.serialization.Serializable

/**
 * One user-created (or default) reminder slot for a child: a [subject] and a local [time]
 * ("HH:mm", 24h). There is no date: the slot repeats every day at that clock time.
 *
 * Time handling: an unparseable [time] schedules nothing.
 */
@Serializable
data class NotificationSlot(
    /** Stable key (e.g. "default" or a UUID). */
    val id: String,
    /** "HH:mm" in 24h. Surrounding whitespace is ignored when parsing; failure → not armed. */
    val time: String,
    /** Subject dropdown value (e.g. "Maths"). */
    val subject: String
)
