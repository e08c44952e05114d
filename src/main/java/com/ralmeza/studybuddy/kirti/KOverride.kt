/*
 * Holds a serializable correct flag, defaulting to true, with optional at, by and note strings.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KOverride(
    val correct: Boolean = true,
    val at: String? = null,
    val by: String? = null,
    val note: String? = null,
)
