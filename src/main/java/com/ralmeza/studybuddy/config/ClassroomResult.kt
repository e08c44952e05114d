package com.ralmeza.studybuddy.config

/**
 * The result of pulling recent Classroom work, reduced to plain titles.
 */
sealed class ClassroomResult {
    /** Titles of recent coursework items. */
    data class Items(val titles: List<String>) : ClassroomResult()

    /** No Classroom connection is available. */
    data object NotConfigured : ClassroomResult()
}
