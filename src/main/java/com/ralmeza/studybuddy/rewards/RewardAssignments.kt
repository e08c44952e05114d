package com.ralmeza.studybuddy.rewards

import com.ralmeza.studybuddy.data.RewardAssignment

/**
 * Pure rules for the multi-assign link: a reward can be linked to further
 * targets (another homework, a child group, or an assessment) on top of its main
 * completion/improvement purpose. Given the reward's existing assignment rows,
 * decide whether a new row would be a duplicate.
 */
object RewardAssignments {
    /** True if [rewardId] is already assigned to ([targetType], [targetId]). */
    fun exists(
        assignments: List<RewardAssignment>,
        rewardId: String,
        targetType: String,
        targetId: String,
    ): Boolean = assignments.any {
        // All three fields must match. The same targetId under a different targetType is not a
        // duplicate.
        it.rewardId == rewardId && it.targetType == targetType && it.targetId == targetId
    }
}
