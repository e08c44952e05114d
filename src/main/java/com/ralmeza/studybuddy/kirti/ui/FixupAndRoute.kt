package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.ralmeza.studybuddy.kirti.KFixupResult
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KirtiServices

/**
 * Ask the Kirti [api] for a coached fix-up and route on the outcome.
 * A [KFixupResult.Turn] is stored on [KirtiServices.pendingTurns] and the session
 * step is opened; a [KFixupResult.Homework] just refreshes the result.
 * Reports failures through [error] and always clears [busy].
 */
internal suspend fun fixupAndRoute(
    api: KirtiApi,
    homeworkId: String,
    nav: NavHostController,
    reload: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Only KirtiApiException is caught; other exceptions still propagate, but only after the
    // finally block has cleared busy.
    try {
        when (val r = api.fixup(homeworkId, accept = true)) {
            is KFixupResult.Turn -> {
                // Stored before navigating so the session screen, which gets only homeworkId, can
                // find the turn under that key.
                KirtiServices.pendingTurns[homeworkId] = r.turn
                kirtiStep(nav, KirtiRules.Routes.session(homeworkId))
            }
            is KFixupResult.Homework -> reload.intValue++
        }
    } catch (e: KirtiApiException) {
        error.value = e.friendly
    } finally {
        // Runs on success, on a caught error and on cancellation, so busy never stays set.
        busy.value = false
    }
}
