package com.ralmeza.studybuddy.history

/** The read-only history surface, keyed by child. */
interface HistoryApi {
    /** Homework history rows for one child, optionally limited to one tab. */
    suspend fun list(childId: String, tab: HwTab? = null): List<HistoryRow>

    /** The transcript of one homework item. */
    suspend fun transcript(homeworkId: String): Transcript

    /** Chat conversations for one child, at most [limit]. */
    suspend fun conversations(childId: String, limit: Int = 20): List<HistoryRow>

    /** The child's off-topic log. */
    suspend fun offTopic(childId: String): List<OffTopicItem>
}
