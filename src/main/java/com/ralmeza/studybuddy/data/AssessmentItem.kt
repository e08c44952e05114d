/*
 * A serializable record of one assessed question, the child's answer, whether it was right, and
 * its classification.
 */
package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

/**
 * Every field has an empty or false default, so JSON missing some keys still decodes.
 */
@Serializable
data class AssessmentItem(
    val question: String = "",
    val childAnswer: String = "",
    val correct: Boolean = false,
    val expected: String = "",
    val topic: String = "",
    val errorType: String = "",
    val reason: String = "",
)
