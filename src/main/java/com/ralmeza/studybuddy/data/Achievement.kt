/*
 * Immutable record of one achievement, tied to a child through childId.
 */
package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

/**
 * Tier and subject have defaults, so input being decoded may omit them.
 */
@Serializable
data class Achievement(
    val id: String,
    val childId: String,
    val kind: String,
    val code: String,
    val tier: Int = 0,
    val subject: String? = null,
    val earnedAt: String,
)
