/*
 * Serializable reminder switches: homework, recall and sound start on, the rest off, and defaults
 * fill any missing fields.
 */
package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

@Serializable
data class ReminderPrefs(
    val homework: Boolean = true,
    val recall: Boolean = true,
    val play: Boolean = false,
    val parentSummary: Boolean = false,
    val explained: Boolean = false,
    /** Reminders play a sound (P08). */
    val playSound: Boolean = true,
)
