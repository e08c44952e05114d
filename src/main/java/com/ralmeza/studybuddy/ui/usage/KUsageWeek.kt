/*
 * Serializable week window with optional start, end and reset-time strings.
 */
package com.ralmeza.studybuddy.ui.usage

import kotlinx.serialization.Serializable

@Serializable
data class KUsageWeek(
    val start: String? = null,
    val end: String? = null,
    val resetsAt: String? = null,
)
