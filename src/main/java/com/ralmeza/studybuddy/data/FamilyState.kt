/*
 * Holds a family's whole app state in one immutable, serializable value (parent PIN, child
 * profiles, per-child records and settings), so any change means copying it with new fields.
 */
package com.ralmeza.studybuddy.data

import com.ralmeza.studybuddy.activities.ActivityRecord
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so FamilyState() yields an empty family, and kotlinx.serialization
 * can decode input lacking some fields by filling them from these defaults.
 */
@Serializable
data class FamilyState(
    val familyId: String = "",
    val parentPin: HashedSecret? = null,
    val children: List<ChildProfile> = emptyList(),
    val sessions: List<SessionRecord> = emptyList(),
    val homework: List<Homework> = emptyList(),
    val myDay: List<MyDayTask> = emptyList(),
    val rewards: List<Reward> = emptyList(),
    val rewardAssignments: List<RewardAssignment> = emptyList(),
    val achievements: List<Achievement> = emptyList(),
    val conversations: List<ConversationTurn> = emptyList(),
    val assessments: List<Assessment> = emptyList(),
    val llm: LlmChoice = LlmChoice(),
    val classroom: ClassroomCreds = ClassroomCreds(),
    val consentGiven: Boolean = false,
    val jingleOn: Boolean = true,
    val childOnlyMode: Boolean = false,
    val childOnlyChildId: String? = null,
    val tutorialSeen: Boolean = false,
    val reminderPrefs: ReminderPrefs = ReminderPrefs(),
    /** If true, keep audio recordings; off by default. */
    val keepAudio: Boolean = false,
    /** The plan the family chose, or null if none yet. */
    val chosenPlan: String? = null,
    val activities: List<ActivityRecord> = emptyList(),
)
