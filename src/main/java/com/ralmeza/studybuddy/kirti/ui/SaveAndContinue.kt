/*
 * Saves the edited questions and then moves to the session step, reporting API failures through
 * the shared error state and always clearing the saving flag.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.kirti.KQuestion
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiRules

// Save the non-blank questions, then open the session step.
internal suspend fun saveAndContinue(api: KirtiApi, homeworkId: String, edits: SnapshotStateList<KQuestion>, nav: NavHostController, error: MutableState<String?>, saving: MutableState<Boolean>) {
    try {
        // Questions with blank text are dropped, so if every question is blank an empty list is
        // saved.
        val questions = edits.filter { question -> question.text.isNotBlank() }
        api.saveQuestions(homeworkId, questions)
        // Navigation runs only after the save returns, so a failed save keeps the user on this
        // screen.
        kirtiStep(nav, KirtiRules.Routes.session(homeworkId))
    } catch (e: KirtiApiException) {
        // Only KirtiApiException is caught here, and any other exception propagates.
        error.value = e.friendly
    } finally {
        // The saving flag is reset on success, on a caught error and on an uncaught error.
        saving.value = false
    }
}
