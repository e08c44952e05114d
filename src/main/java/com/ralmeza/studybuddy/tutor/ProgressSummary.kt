package com.ralmeza.studybuddy.tutor

/** Points and progress counts summary. */
data class ProgressSummary(
    val points: Int,
    val skillsProficient: Int,
    val skillsLearning: Int,
    val homeworkDone: Int,
    val homeworkTotal: Int,
)
