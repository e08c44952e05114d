package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

/** Homework for one child, with its pages and questions. */
@Serializable
data class Homework(
    val id: String,
    val childId: String,
    val title: String,
    val dueDate: String?,
    val source: String,
    val pages: List<String> = emptyList(),
    val status: String = "not_started",
    val questions: List<HomeworkQuestion>,
)
