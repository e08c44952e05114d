/*
 * Immutable state holder whose shown rows and counts are recomputed by HistoryRules on each read,
 * not cached.
 */
package com.ralmeza.studybuddy.history

data class HistoryUi(
    val rows: List<HistoryRow> = emptyList(),
    val tab: HwTab = HwTab.IN_PROGRESS,
    val loading: Boolean = true,
    val error: String? = null,
    val tabChosen: Boolean = false,
){
    val shown get() = HistoryRules.filter(rows, tab)
    val counts get() = HistoryRules.counts(rows)
}
