/*
 * Holds one attempt as an immutable serializable record; only id has no default, so the other
 * fields may be absent when decoding.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * Score, total and percent stay null unless supplied, and nothing here derives one from another.
 */
@Serializable
data class KAttempt(
    val id: String,
    val n: Int = 1,
    val createdAt: String? = null,
    val status: String = "",
    val pages: List<KPage> = emptyList(),
    val items: List<KAttemptItem> = emptyList(),
    val score: Double? = null,
    val total: Double? = null,
    val percent: Double? = null,
    val mode: String? = null,
    val progress: KProgress? = null
)
