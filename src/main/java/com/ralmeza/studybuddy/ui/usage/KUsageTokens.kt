/*
 * Serializable token usage as used and limit counts, both defaulting to zero.
 */
package com.ralmeza.studybuddy.ui.usage

import kotlinx.serialization.Serializable

@Serializable
data class KUsageTokens(
    val used: Long = 0,
    val limit: Long = 0,
)
