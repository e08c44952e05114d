package com.ralmeza.studybuddy.wire

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext

import com.ralmeza.studybuddy.kirti.KHomeworkSummary

/**
 * Observes [KirtiFeed]'s per-child homework lists and refreshes the feed for
 * every id in [childIds] whenever that list changes.
 */
@Composable
fun rememberKirtiLists(childIds: List<String>, familyId: String?): Map<String, List<KHomeworkSummary>> {
    val context = LocalContext.current
    val lists by KirtiFeed.byChild.collectAsState()
    // Keyed only on childIds: recomposing with an equal list does not refetch, and a changed
    // familyId alone never triggers a refresh.
    LaunchedEffect(childIds) {
        for (childId in childIds) {
            KirtiFeed.refresh(context, childId, familyId)
        }
    }
    return lists
}
