package com.ralmeza.studybuddy.rewards

import com.ralmeza.studybuddy.data.Achievement
import com.ralmeza.studybuddy.tutor.SkillLevel
import com.ralmeza.studybuddy.tutor.SkillProgress

/**
 * Pure medals: compute which medal ranks and per-subject badges a child has
 * earned, and which are NEW at this moment so they can be inserted exactly once.
 */
object Medals {
    /** Every rank the child has reached by [points] (cumulative, never removed). */
    fun ranksFor(points: Int): List<MedalRank> = MedalRank.values().filter { points >= it.threshold }

    /** Subjects where the skill engine rates the child at Proficient (sorted, stable codes). */
    fun masteredSubjects(skills: Map<String, SkillProgress>): List<String> =
        skills.filterValues { it.level == SkillLevel.PROFICIENT }.keys.sorted()

    /**
     * Badge codes sit in the same earned-code set as rank codes, so the prefix keeps them from
     * clashing with the bare subject key. For example, "math" becomes "badge_math".
     */
    fun badgeCode(subject: String): String = "badge_$subject"

    /**
     * Medals/badges to newly award now: crossed ranks and mastered subjects NOT already in
     * [existing]. [existing] is the child's previously-earned set loaded before computing.
     */
    fun newlyEarned(
        childId: String,
        points: Int,
        skills: Map<String, SkillProgress>,
        existing: List<Achievement>,
        earnedAt: String,
    ): List<Achievement> {
        // Only this child's rows count. Another child's medals never block an award here.
        val earnedCodes = existing.filter { it.childId == childId }.map { it.code }.toSet()

        // Every crossed rank is returned, so a jump past several thresholds awards all the missing
        // ranks at once.
        val ranks = ranksFor(points)
            .filter { it.code !in earnedCodes }
            .map {
                // The id is built from the child and the code, so the same medal always gets the
                // same id for that child.
                Achievement(
                    id = "$childId:${it.code}",
                    childId = childId,
                    kind = "rank",
                    code = it.code,
                    tier = it.tier,
                    earnedAt = earnedAt,
                )
            }

        val badges = masteredSubjects(skills)
            .map { subject -> badgeCode(subject) to subject }
            .filter { (code, _) -> code !in earnedCodes }
            .map { (code, subject) ->
                Achievement(
                    id = "$childId:$code",
                    childId = childId,
                    kind = "badge",
                    code = code,
                    tier = 0,
                    subject = subject,
                    earnedAt = earnedAt,
                )
            }

        // Ranks always come before badges in the result.
        return ranks + badges
    }
}
