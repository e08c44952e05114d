/*
 * Describes one activity type: its id, display names, emoji, image flag and detail formatter.
 */
package com.ralmeza.studybuddy.activities

data class ActivityType(
    val id: String,
    val label: String,
    val plural: String,
    val emoji: String,
    val hasImage: Boolean,
    val describe: (Map<String, String>) -> List<String> = { emptyList() }
)
