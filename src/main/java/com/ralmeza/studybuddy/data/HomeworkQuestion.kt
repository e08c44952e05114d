/*
 * Serializable record of one question, carried in the Homework questions list.
 */
package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeworkQuestion(
    val index: Int,
    val text: String,
    val confirmed: Boolean,
)
