package com.ralmeza.studybuddy.data

import kotlinx.serialization.Serializable

// A set of graded questions belonging to one child, optionally linked to a homework.
@Serializable
data class Assessment(
    val id: String,
    val childId: String,
    val homeworkId: String? = null,
    val images: List<String> = emptyList(),
    val items: List<AssessmentItem> = emptyList(),
    val score: Int? = null,
    val status: String = "pending",
    val createdAt: String = ""
)
