/*
 * Wraps a version number and a list of KMathsObject, both defaulting when absent from input.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KMathsObjects(
    val version: Int = 0,
    val objects: List<KMathsObject> = emptyList(),
)
