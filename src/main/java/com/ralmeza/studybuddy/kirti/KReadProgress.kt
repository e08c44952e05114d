package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/** Progress of a reading run. */
@Serializable
data class KReadProgress(
    val stage: String = "",
    val label: String = "",
    val detail: String? = null,
    val percent: Int? = null,
    val page: Int = 1,
    val pages: Int = 1,
    val found: Int = 0,
    val stalled: Boolean = false,
    val elapsedSeconds: Int? = null,
    val etaSeconds: Int? = null,
)
