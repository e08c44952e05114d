package com.ralmeza.studybuddy.history

/** One history entry as parsed by [HistoryJson.row]. */
data class HistoryRow(
    val id: String,
    val childId: String = "",
    val title: String = "",
    val subject: String? = null,
    val status: String = "",
    val createdAt: String? = null,
    val score: Double? = null,
    val total: Double? = null,
    val tab: String? = null,
    val lastActivityAt: String? = null,
    val turns: Int? = null,
    val childTurns: Int? = null,
    val attempts: Int? = null,
    val offTopicCount: Int = 0,
    // True when the entry carries a decision.
    val decided: Boolean = false,
)
