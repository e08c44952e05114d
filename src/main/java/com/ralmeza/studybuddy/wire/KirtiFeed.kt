package com.ralmeza.studybuddy.wire

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import android.content.Context

import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.KHomeworkSummary
import com.ralmeza.studybuddy.kirti.KirtiServices
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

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

/**
 * Each child's Kirti homework list and buddy name, as last fetched from the Kirti backend. A failed
 * fetch keeps what was there.
 */
object KirtiFeed {
    private val _byChild = MutableStateFlow<Map<String, List<KHomeworkSummary>>>(emptyMap())
    val byChild: StateFlow<Map<String, List<KHomeworkSummary>>> = _byChild

    @Volatile private var teachers: Map<String, String> = emptyMap()

    suspend fun refresh(context: Context, childId: String, familyId: String?) {
        KirtiServices.ensureAuth(familyId)
        val api = KirtiServices.api(context)
        runCatching { api.listHomework(childId) }.onSuccess { list ->
            _byChild.value = _byChild.value + (childId to list)
        }
        runCatching { api.teacher(childId).name }.onSuccess { name ->
            teachers = teachers + (childId to name)
        }
    }

    /** The child's buddy name: the server's name when it holds a real one, else the mascot default. */
    fun teacherOf(childId: String?): String = BuddyNames.of(childId, childId?.let { teachers[it] })
}
