package com.ralmeza.studybuddy.homework

import com.ralmeza.studybuddy.config.Route

/**
 * The single place that decides how a worksheet is read. Kept EXHAUSTIVE over [Route], so a new
 * route is a compile error here rather than a silent fall-through.
 *
 * No extractor is wired for any route yet, so this returns null for every route.
 */
object WorksheetExtractors {

    /**
     * A null result makes WorksheetIntake return an empty list, so attaching pages yields no
     * questions on any route.
     */
    fun from(route: Route): WorksheetExtractor? = when (route) {
        is Route.Provider -> null
        Route.Fallback -> null
    }
}
