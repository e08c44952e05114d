/*
 * Holds one usage snapshot; every property has a default, so kotlinx.serialization can decode
 * input with missing fields.
 */
package com.ralmeza.studybuddy.ui.usage

import kotlinx.serialization.Serializable

/**
 * Without input, pct is 0.0, warn and blocked are false, mode is "weekly", and banner is null.
 */
@Serializable
data class KUsage(
    val plan: KUsagePlan = KUsagePlan(),
    val week: KUsageWeek = KUsageWeek(),
    val voice: KUsageVoice = KUsageVoice(),
    val tokens: KUsageTokens = KUsageTokens(),
    val pct: Double = 0.0,
    val warn: Boolean = false,
    val blocked: Boolean = false,
    val mode: String = "weekly",
    val banner: KUsageBanner? = null
)
