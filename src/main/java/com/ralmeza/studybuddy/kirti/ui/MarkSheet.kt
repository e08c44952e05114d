package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavHostController

import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KProgress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Encode and upload [pages], then poll until Kirti marks them, reporting each status
 * through [progress]. Pages are encoded off the main thread; an unusable photo set or
 * an upload failure sets [error] and stops [marking], while a poll that ends
 * `awaiting_sheet` surfaces Kirti's message, or a fallback naming the [teacher].
 * A clean mark steps to the result screen.
 */
internal suspend fun markSheet(
    api: KirtiApi,
    homeworkId: String,
    pages: SnapshotStateList<PageDraft>,
    teacher: String,
    nav: NavHostController,
    error: MutableState<String?>,
    marking: MutableState<Boolean>,
    progress: MutableState<KProgress?>,
) {
    try {
        val encodedPages = withContext(Dispatchers.IO) {
            // toList copies the snapshot list, so encoding on IO works on a fixed set of pages.
            pages.toList().map(Pages::encode)
        }
        // Checked before any upload; there is no finally here, so each exit path clears marking
        // itself.
        Pages.problem(encodedPages)?.let {
            error.value = it
            marking.value = false
            return
        }
        // Drops progress left from an earlier attempt before polling starts.
        progress.value = null
        api.submitAttempt(homeworkId, encodedPages)
        // Cleared only after the upload succeeds, so a failed upload keeps the photos for a retry.
        pages.clear()
        val done = pollMarked(api, homeworkId) { p -> progress.value = p }
        // Any other final status counts as marked.
        if (done.status == "awaiting_sheet") {
            error.value = done.kirtiMessage?.say
                ?: "$teacher couldn't read that photo. Please take a clearer one."
            marking.value = false
        } else {
            kirtiStep(nav, KirtiRules.Routes.result(homeworkId))
        }
    } catch (e: KirtiApiException) {
        error.value = e.friendly
        marking.value = false
    }
}
