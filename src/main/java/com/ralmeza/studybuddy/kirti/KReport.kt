/*
 * Serializable report pairing a summary and feedback lists with an optional improvement and
 * recommendation.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class KReport(
    val attemptId: String? = null,
    val summary: String = "",
    val strengths: List<String> = emptyList(),
    val needsWork: List<String> = emptyList(),
    val highlights: List<String> = emptyList(),
    val improvement: KImprovement? = null,
    val recommendation: String? = null
)
