/*
 * Serializable plan with monthly voice minutes and token allowance; every field has a default.
 */
package com.ralmeza.studybuddy.ui.usage

import kotlinx.serialization.Serializable

@Serializable
data class KUsagePlan(
    val id: String = "",
    val name: String = "",
    val monthlyVoiceMin: Double = 0.0,
    val monthlyTokens: Long = 0,
)
