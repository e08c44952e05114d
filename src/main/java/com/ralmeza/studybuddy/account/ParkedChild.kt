package com.ralmeza.studybuddy.account

import com.ralmeza.studybuddy.data.Achievement
import com.ralmeza.studybuddy.data.Assessment
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.ConversationTurn
import com.ralmeza.studybuddy.data.Homework
import com.ralmeza.studybuddy.data.MyDayTask
import com.ralmeza.studybuddy.data.Reward
import com.ralmeza.studybuddy.data.RewardAssignment
import com.ralmeza.studybuddy.data.SessionRecord
import kotlinx.serialization.Serializable

/**
 * One child's bundle of data parked out of the active lists until [purgeAt].
 *
 * Every field after [purgeAt] has a default, so bundles missing those fields
 * still decode.
 */
@Serializable
data class ParkedChild(
    /** The child profile as it stood when parked. */
    val child: ChildProfile,
    /** Instant (epoch ms) at which the bundle is due to be purged. */
    val purgeAt: Long,
    val sessions: List<SessionRecord> = emptyList(),
    val homework: List<Homework> = emptyList(),
    val myDay: List<MyDayTask> = emptyList(),
    val rewards: List<Reward> = emptyList(),
    val rewardAssignments: List<RewardAssignment> = emptyList(),
    val achievements: List<Achievement> = emptyList(),
    val conversations: List<ConversationTurn> = emptyList(),
    val assessments: List<Assessment> = emptyList(),
    /** Whether the child was child-only when parked; decodes false when absent. */
    val wasChildOnly: Boolean = false,
    /** Whether the bundle is queued for restoration; decodes false when absent. */
    val queued: Boolean = false,
    /** Optional re-authentication token kept with the bundle; decodes null when absent. */
    val reauthToken: String? = null,
)
