package com.ralmeza.studybuddy.kirti

/**
 * The parent insights, question overrides and song feed. [HttpJob81Api] talks to the
 * backend; [FakeJob81Api] answers in memory for the demo and tests.
 */
interface Job81Api {
    suspend fun insights(childId: String, from: String, to: String): KInsights

    /** Marks the question correct on the parent's word; returns the updated question. */
    suspend fun overrideQuestion(homeworkId: String, questionId: String, note: String? = null): KQuestion

    suspend fun undoOverride(homeworkId: String, questionId: String): KQuestion

    /** Overrides applied on this device and not yet seen in a fetched homework; none by default. */
    fun localOverrides(homeworkId: String): Map<String, KOverride> = emptyMap()

    suspend fun songs(childId: String? = null): KSongs

    suspend fun songEvent(songId: String, childId: String?, kind: String, channel: String? = null): KSongEventReply
}
