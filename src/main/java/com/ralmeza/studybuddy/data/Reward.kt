/*
 * Defines a serializable reward record tied to a child by childId.
 */
package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires id, childId, type and title; the other fields fall back to their defaults when
 * absent.
 */
@Serializable
data class Reward(
    val id: String,
    val childId: String,
    val type: String,
    val title: String,
    val fulfilled: Boolean = false,
    val earned: Boolean = false,
    val forWhat: String = "any",
    val symbolRef: String? = null,
    val symbolEmoji: String? = null,
    val requestedAt: String? = null
)
