/*
 * Pulls classroom data through a connector built from the current effective config; any exception
 * thrown along the way reaches onResult as null.
 */
package com.ralmeza.studybuddy

import com.ralmeza.studybuddy.config.ClassroomConnectors
import com.ralmeza.studybuddy.config.ClassroomResult

internal suspend fun AppViewModel.connectClassroomBody(onResult: (ClassroomResult?) -> Unit) {
    val result = runCatching {
        ClassroomConnectors.from(effectiveConfig.value).pull()
    }.getOrNull()
    onResult(result)
}
