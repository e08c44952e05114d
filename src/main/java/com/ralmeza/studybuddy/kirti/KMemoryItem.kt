package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/** One entry in the user's memory. `at` may be null; `kind` defaults to "note". */
@Serializable
data class KMemoryItem(
    val id: String,
    val at: String? = null,
    val kind: String = "note",
    val text: String = "",
)
