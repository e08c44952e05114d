/*
 * Serializable streak snapshot holding day counts, today's completion flag and week entries; every
 * field has a default.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KStreak(
    val days: Int = 0,
    val best: Int = 0,
    val todayDone: Boolean = false,
    val week: List<KStreakDay> = emptyList(),
    val extended: Boolean = false,
)
