package com.ralmeza.studybuddy.tutor

import java.time.LocalDate

/**
 * Plans spaced-recall check-ins for a skill the kid just learned.
 */
object RecallPlanner {

    /** Recall offsets: 3 days then 10 days after learning. */
    private val OFFSETS_DAYS: List<Long> = listOf(3L, 10L)

    /** Due dates for post-lesson recall, counted from [learnedOn], in increasing order. */
    fun dueDates(learnedOn: LocalDate): List<LocalDate> =
        OFFSETS_DAYS.map { learnedOn.plusDays(it) }
}
