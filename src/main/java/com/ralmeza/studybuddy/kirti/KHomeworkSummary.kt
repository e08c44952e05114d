/*
 * Holds one homework summary for kotlinx serialization; only id is required, and absent fields
 * decode as empty strings or null.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KHomeworkSummary(
    val id: String,
    val childId: String = "",
    val title: String = "",
    val subject: String? = null,
    val status: String = "",
    val createdAt: String? = null,
    val score: Double? = null,
    val total: Double? = null,
)
