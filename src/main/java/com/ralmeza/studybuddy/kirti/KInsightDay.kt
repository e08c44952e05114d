/*
 * Serializable day record of a date string and minutes; defaults cover fields missing from decoded
 * input.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KInsightDay(
    val date: String = "",
    val minutes: Double = 0.0
)
