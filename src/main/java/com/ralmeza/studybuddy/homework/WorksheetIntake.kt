package com.ralmeza.studybuddy.homework

import com.ralmeza.studybuddy.data.HomeworkQuestion
import kotlin.coroutines.cancellation.CancellationException

/**
 * Entry point for worksheet attach. Turns the attached pages into numbered question text via the
 * given extractor, then sanitises it.
 */
object WorksheetIntake {

    /**
     * Returns an EMPTY list when there is no extractor or extraction fails; otherwise the cleaned,
     * non-blank questions numbered from 1.
     */
    suspend fun fromPages(pageRefs: List<String>, extractor: WorksheetExtractor?): List<HomeworkQuestion> {
        // Numbering happens after blank results are dropped, so it stays contiguous. Three lines
        // where the middle one cleans to empty become questions 1 and 2.
        if (extractor == null) return emptyList()          // no extractor for this route
        // A failed extraction yields no questions. Injection-stripping runs on every extracted line.
        return runCatching { extractor.extract(pageRefs) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
            .map { ImportSanitizer.clean(it) }
            .filter { it.isNotBlank() }
            .mapIndexed { i, t -> HomeworkQuestion(i + 1, t, false) }
    }
}
