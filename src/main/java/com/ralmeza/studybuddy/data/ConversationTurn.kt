/*
 * A serializable record of one conversation turn for a child, where context defaults to null.
 */
package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

@Serializable
data class ConversationTurn(
    val id: String, val childId: String, val role: String, val text: String, val at: String,
    val context: String? = null,
)
