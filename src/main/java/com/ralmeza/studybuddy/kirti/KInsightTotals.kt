/*
 * Serializable totals of minutes plus correct, wrong, improved and reward counts, each defaulting
 * to zero when absent.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KInsightTotals(
    val minutes: Double = 0.0,
    val correct: Int = 0,
    val wrong: Int = 0,
    val improved: Int = 0,
    val rewards: Int = 0
)
