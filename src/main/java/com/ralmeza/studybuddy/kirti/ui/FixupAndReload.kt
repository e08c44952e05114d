/*
 * Requests a fix-up without accepting it, then bumps the reload counter so readers of it refresh;
 * failures show their friendly text.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.KirtiApiException

/**
 * Fire the marks-only fix-up and refresh, reporting failures, then release [busy].
 */
internal suspend fun fixupAndReload(
    api: KirtiApi,
    homeworkId: String,
    reload: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        api.fixup(homeworkId, accept = false)
        reload.intValue++
    } catch (e: KirtiApiException) {
        error.value = e.friendly
    } finally {
        // In finally so busy is cleared after success or any thrown exception.
        busy.value = false
    }
}
