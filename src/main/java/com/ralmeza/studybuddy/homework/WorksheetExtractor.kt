package com.ralmeza.studybuddy.homework

/**
 * Reads the attached worksheet pages and returns the question text found on them.
 */
fun interface WorksheetExtractor {
    /**
     * WorksheetIntake sanitises each returned string and numbers it as a separate question.
     */
    suspend fun extract(pageRefs: List<String>): List<String>
}
