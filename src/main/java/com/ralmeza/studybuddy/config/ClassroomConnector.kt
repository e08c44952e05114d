package com.ralmeza.studybuddy.config

/**
 * Suspending, so pull must be called from a coroutine or another suspend function.
 */
interface ClassroomConnector {
    /**
     * Fetches coursework from the connected LMS.
     */
    suspend fun pull(): ClassroomResult
}
