/*
 * A serializable data class holds one homework record: its child, title, pages, questions,
 * attempts, report, decision and reading progress.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so a decoded payload needs only id; status then starts as
 * "reading" and fixupThreshold as 80.0.
 */
@Serializable
data class KHomework(
    val id: String,
    val childId: String = "",
    val title: String = "",
    val subject: String? = null,
    val grade: String? = null,
    val status: String = "reading",
    val error: String? = null,
    val createdAt: String? = null,
    val pages: List<KPage> = emptyList(),
    val questions: List<KQuestion> = emptyList(),
    val teacherName: String = "Buddy",
    val attempts: List<KAttempt> = emptyList(),
    val report: KReport? = null,
    val decision: KDecision? = null,
    val kirtiMessage: KMessage? = null,
    val fixupThreshold: Double = 80.0,
    val progress: KReadProgress? = null,
    val readSeconds: Double? = null,
)
