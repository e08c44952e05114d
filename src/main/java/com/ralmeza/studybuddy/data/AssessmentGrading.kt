package com.ralmeza.studybuddy.data

// Grading helpers for assessment results.
object AssessmentGrading {

    // Newest first.
    fun forChild(all: List<Assessment>, childId: String): List<Assessment> =
        all.filter { it.childId == childId }.sortedByDescending { it.createdAt }

    // Number of questions answered correctly in a single assessment.
    fun correctCount(assessment: Assessment): Int =
        assessment.items.count { it.correct }

    // Topics with the most missed questions, worst first.
    fun weakTopics(items: List<AssessmentItem>): List<Pair<String, Int>> =
        items.filter { !it.correct }
            .groupingBy { it.topic.ifBlank { "General" } }
            .eachCount()
            .toList()
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })

    // Aggregate missed questions per topic across all of a child's assessments.
    fun weakTopicsForChild(all: List<Assessment>, childId: String): List<Pair<String, Int>> =
        weakTopics(all.filter { it.childId == childId }.flatMap { it.items })
}
