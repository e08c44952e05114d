package com.ralmeza.studybuddy.ui.design

import androidx.compose.ui.graphics.Color

/**
 * A single row in a day list.
 */
data class DayRow(
    /** Identity of the row. */
    val id: String,
    val time: String,
    val title: String,
    val detail: String,
    val done: Boolean,
    /** Whether the row can be snoozed. */
    val canSnooze: Boolean,
    val tint: Color,
)
