/*
 * Voice usage in seconds, unlike the plan's minutes; both values default zero.
 */
package com.ralmeza.studybuddy.ui.usage

import kotlinx.serialization.Serializable

@Serializable
data class KUsageVoice(
    val usedSec: Double = 0.0,
    val limitSec: Double = 0.0,
)
