/*
 * Serializable value holding two Int counters, both defaulting to zero when absent from decoded
 * input.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

@Serializable
data class KActiveTime(
    val todaySec: Int = 0,
    val sessionSec: Int = 0,
)
