package com.ralmeza.studybuddy.rewards

import com.ralmeza.studybuddy.data.Reward
import com.ralmeza.studybuddy.data.RewardAssignment
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * "Earned through" — a parent-defined reward specifies the effort it rewards,
 * instead of a bare completion. Such a reward is not unlocked by any finished
 * sheet; it waits until that effort is made.
 */
object EarnedThrough {
    const val ANY = "any"
    const val COMPLETION = "completion"
    const val IMPROVEMENT = "improvement"
    // Intent ids — evaluated from the single completed attempt.
    const val TEACH_BACK = "teach_back"   // explained a concept in their own words
    const val ALL_CORRECT = "all_correct" // finished the sheet with every answer right
    const val STREAK_3 = "streak_3"
    const val STREAK_7 = "streak_7"
    const val STREAK_10 = "streak_10"
    const val STREAK_30 = "streak_30"
    const val STREAK_50 = "streak_50"
    const val SHEETS_5_WEEK = "sheets_5_week"
    const val FIRST_OF_DAY = "first_of_day"

    /** The picker options, in order, as (id, label). */
    val OPTIONS: List<Pair<String, String>> = listOf(
        ANY to "Any effort",
        COMPLETION to "Finishing homework",
        IMPROVEMENT to "A better score",
        TEACH_BACK to "Explain a concept in their own words",
        ALL_CORRECT to "All correct on a sheet",
        STREAK_3 to "3-day streak",
        "streak_7" to "7-day streak",
        "streak_10" to "10-day streak",
        "streak_30" to "30-day streak",
        "streak_50" to "50-day streak",
        SHEETS_5_WEEK to "5 sheets in a week",
        FIRST_OF_DAY to "First sheet of the day",
    )

    /**
     * Unknown ids show the same label as ANY.
     */
    fun label(id: String): String = OPTIONS.firstOrNull { it.first == id }?.second ?: "Any effort"

    /** N when `id` is `streak_N`, else null. */
    fun streakDays(id: String): Int? {
        // "streak_7" gives 7; "streak_" or a non-number suffix gives null.
        val n = id.takeIf { it.startsWith("streak_") }?.substring("streak_".length)
        return n?.toIntOrNull()
    }

    /** Whether the child met the effort behind a reward, from one completed attempt. */
    fun met(forWhat: String, e: SheetDone): Boolean = when (forWhat) {
        ANY -> true
        COMPLETION -> true // the triggering event IS the completion
        IMPROVEMENT -> e.improved
        // A zero-question sheet never counts as all correct.
        ALL_CORRECT -> e.total > 0 && e.right >= e.total
        SHEETS_5_WEEK -> e.sheetsThisWeek >= 5
        FIRST_OF_DAY -> e.firstToday
        // streak_N ids; anything else (e.g. teach_back) is unmet here.
        else -> streakDays(forWhat)?.let { e.streakDays >= it } ?: false
    }

    data class SheetDone(
        val childId: String,
        val homeworkId: String,
        val right: Int,
        val total: Int,
        val improved: Boolean = false,   // scored better than a previous attempt
        val streakDays: Int = 0,         // current streak length in days
        val sheetsThisWeek: Int = 1,     // count incl. this sheet
        val firstToday: Boolean = false, // the day's first sheet
    )

    /**
     * Parent-defined rewards for this child that are still locked (not earned,
     * not fulfilled), whose effort this attempt meets and whose assignments cover
     * this homework. Rewards with no explicit assignments are treated as whole-class.
     */
    fun toEarn(rewards: List<Reward>, assignments: List<RewardAssignment>, e: SheetDone): List<Reward> =
        rewards.filter {
            it.childId == e.childId && it.type == "parent_defined" &&
                !it.earned && !it.fulfilled &&
                met(it.forWhat, e) &&
                qualifies(assignments, it.id, e.childId, e.homeworkId)
        }

    /** Whole-class if the reward has no assignments, else one of them must match. */
    fun qualifies(
        assignments: List<RewardAssignment>,
        rewardId: String,
        childId: String,
        homeworkId: String,
    ): Boolean {
        val mine = assignments.filter { it.rewardId == rewardId }
        // A reward with no assignments of its own applies to every homework.
        if (mine.isEmpty()) return true
        return mine.any { a ->
            (a.targetType == "homework" && a.targetId == homeworkId) ||
                (a.targetType == "homework_group" && a.targetId == childId) ||
                (a.targetType == "assessment" && a.targetId == childId)
        }
    }

    // Effort-streak / weekly / first-of-day, computed locally from the marked-turn history.

    private val IST: ZoneId = ZoneId.of("Asia/Kolkata")

    /** A sortable timestamp → its Asia/Kolkata calendar date, or null. */
    fun istDate(iso: String?): LocalDate? {
        if (iso == null) return null
        val inst = runCatching { Instant.parse(iso).atZone(IST).toLocalDate() }.getOrNull()
        // Values that Instant cannot parse fall back to their first ten characters read as a plain
        // calendar date.
        return inst ?: runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()
    }

    /**
     * From this child's marked turns (homeworkId to markedAt): the sheets attempted
     * in the 7 IST days ending `today`, and whether `homeworkId` was today's first.
     */
    fun counts(
        marked: List<Pair<String, String?>>,
        homeworkId: String,
        today: LocalDate,
    ): Pair<Int, Boolean> {
        // If this homework has no marked turn yet, it is added untimed and dated today, so it
        // always counts toward this week.
        val rows = (if (marked.any { it.first == homeworkId }) marked
        else marked + (homeworkId to null)).map { (hw, at) -> Triple(hw, at, istDate(at) ?: if (hw == homeworkId) today else null) }
        // Keeps dates after today minus 7 and not after today: seven days including today, e.g.
        // today the 10th covers the 4th to 10th.
        val weekSet = rows.filter { it.third != null && !it.third!!.isAfter(today) && it.third!!.isAfter(today.minusDays(7)) }
            .map { it.first }.toSet()
        // A missing time sorts as "~", after any digit, so an untimed sheet is first only if
        // nothing else today has a time.
        val firstIsThis = rows.filter { it.third == today }.minByOrNull { it.second ?: "~" }?.first == homeworkId
        return weekSet.size to firstIsThis
    }
}
