package com.ralmeza.studybuddy.data

import com.ralmeza.studybuddy.rewards.EffortPoints
import com.ralmeza.studybuddy.rewards.Medals
import com.ralmeza.studybuddy.rewards.RewardAwards
import com.ralmeza.studybuddy.tutor.HelpLevel
import com.ralmeza.studybuddy.tutor.LearningScore
import com.ralmeza.studybuddy.tutor.RecallPlanner
import com.ralmeza.studybuddy.tutor.SessionOutcome
import com.ralmeza.studybuddy.tutor.SkillProgress
import com.ralmeza.studybuddy.tutor.TutorState
import java.time.LocalDate
import java.util.UUID

/**
 * Persists one tutoring session's outcome into the [FamilyStore], then tops up the child's
 * My Day with spaced-recall checkbacks for the topic ([RecallPlanner]).
 *
 *  - [states] / [passed] / [helpUsed] are whatever the mode's session produced; this only
 *    records the result.
 *  - [passed] null = the session ended short of an independent check, so no skill-proficiency
 *    evidence is claimed and mastery is left untouched.
 */
suspend fun FamilyStore.recordSession(
    childId: String,
    topic: String,
    stuckOn: String?,
    states: List<TutorState>,
    passed: Boolean?,
    skill: String,
    helpUsed: HelpLevel,
    today: LocalDate = LocalDate.now(),
) {
    // If childId matches no child, the block returns family unchanged, so nothing is recorded and
    // no tasks or rewards are added.
    update { family ->
        val child = family.children.find { it.id == childId } ?: return@update family

        // Advance mastery only on real independent-check evidence.
        val before = child.skills[skill] ?: SkillProgress()
        // A skill with no entry yet starts from a default SkillProgress, so even a session with
        // null passed writes that default into child.skills.
        val after = if (passed != null) before.afterIndependentCheck(passed, helpUsed) else before

        val record = SessionRecord(
            id = UUID.randomUUID().toString(),
            childId = childId,
            date = today.toString(),
            topic = topic,
            stuckOn = stuckOn,
            states = states.map { it.name },
            passedIndependentCheck = passed,
            helpUsed = helpUsed.number,
            handover = "Today's topic: $topic. " +
                (if (stuckOn != null) "Where they got stuck: $stuckOn. " else "No sticking points today. ") +
                "Ask tonight: \"Can you show me how you worked out one of today's sums?\"",
        )

        // One recall task per due date from the planner.
        val recallTasks = RecallPlanner.dueDates(today).map { due ->
            MyDayTask(
                id = UUID.randomUUID().toString(),
                childId = childId,
                date = due.toString(),
                type = "recall",
                title = "Quick recall: $topic (2 to 3 minutes)",
            )
        }

        // Every completed session adds one locked recognition reward.
        val newReward = Reward(
            id = UUID.randomUUID().toString(),
            childId = childId,
            type = "recognition",
            title = "You kept trying on $topic!",
        )

        // ── Gamification roll-up: points and medals depend on the child's history, so they are
        // decided where the record is being written. [EffortPoints]/[Medals] compute the wins.
        val sessionPoints = EffortPoints.forSession(record.states, record.passedIndependentCheck, record.helpUsed)
        // The same total is stored on the child below, so Medals judges thresholds against the
        // post-session points.
        val grandTotal = child.points + sessionPoints
        // Map plus replaces any existing entry for this skill rather than adding a second one.
        val skills = child.skills + (skill to after)
        val earned = Medals.newlyEarned(
            childId = childId,
            points = grandTotal,
            skills = skills,
            existing = family.achievements,
            earnedAt = today.toString(),
        )

        // ── Unlock rule: compare the learning score before this session against one including
        // it, and only unlock rewards when it improved. A null score (not enough evidence)
        // never unlocks. family.rewards is read BEFORE appending, so this session's own new
        // reward stays locked.
        val outcomesBefore = family.sessions
            .filter { it.childId == childId }
            .map { SessionOutcome(it.passedIndependentCheck, it.helpUsed) }
        // family.sessions does not contain this record yet, so this is the pre-session score;
        // scoreAfter adds exactly one outcome to it.
        val scoreBefore = LearningScore.score(outcomesBefore)
        val scoreAfter = LearningScore.score(outcomesBefore + SessionOutcome(record.passedIndependentCheck, record.helpUsed))
        // The comparison is strict: an unchanged score unlocks nothing.
        val unlockedIds = if (scoreBefore != null && scoreAfter != null && scoreAfter > scoreBefore) {
            RewardAwards.onScoreImproved(family.rewards, childId).map { it.id }.toSet()
        } else {
            emptySet()
        }

        // Every change (sessions, tasks, rewards, medals, points) is returned together in this one
        // copy.
        family.copy(
            sessions = family.sessions + record,
            myDay = family.myDay + recallTasks,
            rewards = (family.rewards + newReward).map { if (it.id in unlockedIds) it.copy(earned = true) else it },
            achievements = family.achievements + earned,
            children = family.children.map {
                // Other children are passed through untouched.
                if (it.id == childId) it.copy(skills = skills, points = grandTotal) else it
            },
        )
    }
}
