/*
 * Serializable record linking one reward id to a typed target.
 */
package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

@Serializable
data class RewardAssignment(
    val id: String,
    val rewardId: String,
    val targetType: String,
    val targetId: String
)
