package com.ralmeza.studybuddy.ui.design

import com.ralmeza.studybuddy.kirti.InsightsRules
import com.ralmeza.studybuddy.kirti.KInsightTotals
import java.time.LocalDate

/** Insights screen state. */
data class InsightsUi(
    val who: String,
    val children: List<Pair<String, String>> = emptyList(),
    val selectedChildId: String? = null,
    val range: InsightsRules.Range,
    val bars: List<Pair<LocalDate, Int>> = emptyList(),
    val totals: KInsightTotals? = null,
    val loading: Boolean = false,
    val note: String? = null,
)
