/*
 * Serializable hard and child word lists with optional updatedAt; every field defaults when
 * absent.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KVocab(
    val hardWords: List<String> = emptyList(),
    val childWords: List<String> = emptyList(),
    val updatedAt: String? = null,
)
