package com.ralmeza.studybuddy.debug

import androidx.compose.runtime.Composable

/** Component gallery with no registered cases: [ids] is empty and [content] finds nothing. */
object DebugGallery {
    val ids: Set<String> = emptySet()

    /**
     * Returns null for every id.
     */
    fun content(id: String): (@Composable () -> Unit)? = null
}
