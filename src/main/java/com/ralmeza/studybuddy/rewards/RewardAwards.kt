package com.ralmeza.studybuddy.rewards

import com.ralmeza.studybuddy.data.Reward
import com.ralmeza.studybuddy.data.RewardAssignment

/**
 * Pure awarding rules: given a reward catalog, decide which
 * QUALIFIED rewards should be marked earned at a trigger moment. Idempotent: an
 * already-earned reward never re-qualifies.
 */
object RewardAwards {
    /** Rewards earned when homework [homeworkId] is done for [childId]. */
    fun onHomeworkDone(
        rewards: List<Reward>,
        assignments: List<RewardAssignment>,
        childId: String,
        homeworkId: String,
    ): List<Reward> = rewards.filter {
        // The !earned check blocks repeat awards only once the caller has saved the earned flag.
        it.childId == childId &&
            it.type == "parent_defined" &&
            it.forWhat == "completion" &&
            !it.earned &&
            qualifiesForHomework(assignments, it.id, childId, homeworkId)
    }

    /** Rewards earned when an assessment shows improvement for [childId]. */
    fun onScoreImproved(rewards: List<Reward>, childId: String): List<Reward> = rewards.filter {
        // Assignment rows are not consulted, so every unearned improvement reward for the child
        // qualifies on any improvement.
        it.childId == childId &&
            it.type == "parent_defined" &&
            it.forWhat == "improvement" &&
            !it.earned
    }

    /** No assignment rows ⇒ always qualifies. Otherwise a matching linked homework/group wins. */
    private fun qualifiesForHomework(
        assignments: List<RewardAssignment>,
        rewardId: String,
        childId: String,
        homeworkId: String,
    ): Boolean {
        val mine = assignments.filter { it.rewardId == rewardId }
        // A reward with no rows of its own is unrestricted.
        if (mine.isEmpty()) return true
        // A group row matches when its targetId equals the child id. Assessment rows never match
        // here.
        return mine.any {
            (it.targetType == RewardTarget.HOMEWORK && it.targetId == homeworkId) ||
                (it.targetType == RewardTarget.HOMEWORK_GROUP && it.targetId == childId)
        }
    }
}
