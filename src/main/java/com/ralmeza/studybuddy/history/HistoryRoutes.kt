package com.ralmeza.studybuddy.history

import android.content.Context
import com.ralmeza.studybuddy.kirti.KirtiServices

/**
 * Nav route patterns + arg builders. The builders must produce strings matching these patterns.
 */
object HistoryRoutes {
    const val LIST = "ux3/history/{childId}?parent={parent}"
    const val DETAIL = "ux3/homework/{homeworkId}?parent={parent}"
    const val OFFTOPIC = "ux3/offtopic/{childId}"

    /**
     * Ids go in unescaped, so they must not contain '/' or '?'.
     */
    fun list(childId: String, parent: Boolean): String = "ux3/history/$childId?parent=$parent"

    fun detail(homeworkId: String, parent: Boolean): String = "ux3/homework/$homeworkId?parent=$parent"

    fun offTopic(childId: String): String = "ux3/offtopic/$childId"

    /**
     * Volatile so a value set on one thread is seen by api() on others. While it is non-null, it
     * replaces the HTTP API for every caller.
     */
    @Volatile var apiOverride: HistoryApi? = null

    /** Returns [apiOverride] when set, otherwise the HTTP API at the configured base URL. */
    fun api(context: Context): HistoryApi =
        apiOverride ?: HttpHistoryApi(KirtiServices.baseUrl(context.applicationContext))
}
