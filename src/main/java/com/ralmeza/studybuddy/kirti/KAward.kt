/*
 * Holds one award record that kotlinx.serialization can decode even when fields are missing,
 * because every property has a default.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Progress and bonus stay raw JsonElement values, so any JSON shape is kept without a fixed
 * schema.
 */
@Serializable
data class KAward(
    val id: String = "",
    val title: String = "",
    val icon: String = "🏅",
    val tier: String? = null,
    val rule: KAwardRule? = null,
    val unlocked: Boolean = false,
    val unlockedAt: String? = null,
    val progress: JsonElement? = null,
    val hint: String? = null,
    val description: String? = null,
    val bonus: JsonElement? = null,
    val how: String? = null,
)
