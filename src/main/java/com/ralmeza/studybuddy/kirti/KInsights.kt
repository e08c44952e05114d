package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

// ────────────────────────── Insights ──
//
// A daily series for the range `from`..`to`, plus totals over that range.

@Serializable
data class KInsights(
    val from: String = "",
    val to: String = "",
    val days: List<KInsightDay> = emptyList(),
    val totals: KInsightTotals = KInsightTotals(),
)
