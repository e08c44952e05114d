package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KProgress(
    val stage: String = "",
    val label: String = "",
    val etaSeconds: Int? = null,
    val estimateSeconds: Int? = null,
) {
    /** Human-readable ETA text; null when done, failed or no ETA is known. */
    fun etaText(): String? = when {
        // Terminal stages hide any leftover ETA.
        stage == "done" || stage == "failed" -> null
        etaSeconds == null -> null
        // Also covers zero and negatives; 3 reads "About 3 seconds".
        etaSeconds <= 2 -> "Almost done…"
        else -> "About $etaSeconds seconds"
    }
}
