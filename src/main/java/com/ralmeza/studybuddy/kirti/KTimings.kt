package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * Timing details. All values are optional and default to null.
 */
@Serializable
data class KTimings(
    val serverRecvAt: Double? = null,
    val llmFirstTokenMs: Double? = null,
    val firstSentenceMs: Double? = null,
    val llmTotalMs: Double? = null,
    val totalMs: Double? = null,
    val queueMs: Double? = null,
    val dispatchMs: Double? = null,
    val worker: String? = null,
    val provider: String? = null,
    val model: String? = null,
    val warm: Boolean? = null,
)
