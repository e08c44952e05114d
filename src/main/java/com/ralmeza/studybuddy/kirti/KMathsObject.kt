/*
 * Holds one kotlinx-serializable entry, and every field has a default, so absent keys decode
 * without failing.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KMathsObject(
    val id: String = "",
    val emoji: String = "",
    val one: String = "",
    val many: String = "",
    val color: String? = null,
)
