package com.ralmeza.studybuddy.tutor

import com.ralmeza.studybuddy.data.Homework

/** Points and progress counts summary. */
data class ProgressSummary(
    val points: Int,
    val skillsProficient: Int,
    val skillsLearning: Int,
    val homeworkDone: Int,
    val homeworkTotal: Int,
    /** Questions in finished homework, out of [questionsTotal] across all of it. */
    val questionsDone: Int = 0,
    val questionsTotal: Int = 0,
    /** The homework sheets themselves, as listed on the child's profile. */
    val pages: List<Homework> = emptyList(),
)
