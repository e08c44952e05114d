package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/** An award rule: a rule `type` and the `threshold` it is measured against. */
@Serializable
data class KAwardRule(
    val type: String = "",
    val threshold: Double = 0.0,
)
