package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// Child profile, encoded and decoded via kotlinx.serialization.

@Serializable
data class KProfile(
    val grade: String? = null,
    val board: String? = null,
    val likes: List<String> = emptyList(),
    val preferences: JsonObject = JsonObject(emptyMap()),
    val notes: String? = null,
)
