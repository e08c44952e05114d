/*
 * Deletes one activity record through ActivityRepo, then pops the navigation back stack.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.activities.ActivityRecord
import com.ralmeza.studybuddy.activities.ActivityRepo

private suspend fun deleteAndPop(context: Context, rec: ActivityRecord, nav: NavHostController) {
    // If delete throws, the pop is skipped and the screen stays.
    ActivityRepo.delete(context, rec)
    nav.popBackStack()
}
