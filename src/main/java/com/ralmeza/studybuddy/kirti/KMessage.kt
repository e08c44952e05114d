package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/** One chat line, with an optional `stage`. */
@Serializable
data class KMessage(
    val stage: String? = null,
    val say: String = "",
)
