/*
 * Serializable record of one child's study session.
 */
package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionRecord(
    val id: String,
    val childId: String,
    val date: String,
    val topic: String,
    val stuckOn: String?,
    val states: List<String>,
    val passedIndependentCheck: Boolean?,
    val helpUsed: Int = 0,
    val handover: String
)
