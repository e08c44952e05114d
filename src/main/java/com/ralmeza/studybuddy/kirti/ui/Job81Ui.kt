package com.ralmeza.studybuddy.kirti.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.ralmeza.studybuddy.AppViewModel
import com.ralmeza.studybuddy.kirti.InsightsRules
import com.ralmeza.studybuddy.kirti.KHomework
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.KirtiLog
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.OverrideRules
import com.ralmeza.studybuddy.kirti.RewardsStore
import com.ralmeza.studybuddy.rewards.EarnedThrough
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import kotlin.coroutines.cancellation.CancellationException

/** Statuses that count as "the sheet has been marked". */
val MARKED = setOf("reported", "fixup_offered", "fixup")

/** Awards the sheet rewards for a marked sheet with a non-empty latest attempt.
 * Re-runs when the sheet, its latest attempt or its score changes.
 * Failed network calls fall back to the cached rewards and an empty homework list. */
@Composable
fun AwardSheetRewards(
    api: KirtiApi,
    model: AppViewModel?,
    homework: KHomework,
    overrides: Map<String, Boolean?> = emptyMap(),
) {
    val att = KirtiRules.latestAttempt(homework) ?: return
    if (model == null || homework.status !in MARKED || att.items.isEmpty()) return
    // Score with the overrides applied; a changed score re-runs the award.
    val score = OverrideRules.score(homework, att, overrides)

    // Keying on both score parts means a changed override score re-runs the award even when the
    // sheet and attempt stay the same.
    LaunchedEffect(homework.id, att.id, score.first, score.second) {
        val childId = homework.childId
        // Refresh the cached rewards and read the current streak, falling back to the cache.
        val rewards = runCatching { api.rewards(childId) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
            ?.also { RewardsStore.put(childId, it) }
        // Fresh rewards come first, then the cached copy, then zero when neither has a streak.
        val streakDays = rewards?.streak?.days ?: RewardsStore.get(childId)?.rewards?.streak?.days ?: 0
        val all = runCatching { api.listHomework(childId) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull().orEmpty()
            .filter { it.status in MARKED || it.score != null }
            .map { it.id to it.createdAt }
        // The sheet on screen may not be in the list yet the instant it is marked.
        val timeline = all + listOf(homework.id to homework.createdAt)
            .filter { current -> all.none { it.first == current.first } }

        val (week, first) = EarnedThrough.counts(timeline, homework.id, InsightsRules.today())
        // Improved only when the score strictly rose; no improvement data counts as not improved.
        val improved = KirtiRules.improvement(homework)?.let { it.to > it.from } == true
        val sheet = EarnedThrough.SheetDone(
            childId, homework.id, score.first, score.second, improved,
            streakDays, week, first,
        )
        KirtiLog.i("Rewards", "sheet ${homework.id}: ${score.first}/${score.second} " +
            "streak=$streakDays week=$week first=$first")
        model.awardSheetRewards(sheet)
    }
}

/** The native ML Kit Document Scanner for the sheet camera.
 * Returns a `launch()` lambda that opens the scanner, or `null` when this device can't
 * run it. Each returned page is copied in via [Pages.copyIn] as a [PageDraft] and
 * APPENDED to [pages] (a scan extends the draft; it never replaces it). All best-effort:
 * a scanner that can't start falls back via [fallback], and [onError] is told when a
 * scanned page could not be added. */
@Composable
fun rememberDocScan(
    pages: MutableList<PageDraft>,
    onError: (String) -> Unit,
    fallback: () -> Unit,
): (() -> Unit)? {
    val context = LocalContext.current
    // Computed once for this composition, so availability is not re-checked on recomposition.
    val supported = remember { DocScan.available(context) && DocScan.activity(context) != null }
    val onResult = remember(context, pages, onError) {
        { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // An unreadable result intent is treated as no pages, so nothing is appended.
                val scanned = runCatching {
                    GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.pages.orEmpty()
                }.getOrDefault(emptyList())
                var failed = 0
                for (page in scanned) {
                    val draft = Pages.copyIn(context, page.imageUri)
                    if (draft != null) {
                        // Every scanned page is recorded as JPEG, whatever mime type copyIn gave
                        // it.
                        pages += draft.copy(mime = "image/jpeg")
                    } else {
                        failed++
                    }
                }
                // One message covers any number of failed pages, and the pages that were copied
                // stay appended.
                if (failed > 0) onError("A scanned page could not be added. Please try again.")
            }
            // A cancelled scan (RESULT_CANCELED) adds nothing; that is not an error.
        }
    }
    // The launcher is registered before the unsupported check returns, because Compose needs
    // remembered calls to run in the same order on every composition.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(), onResult,
    )
    if (!supported) return null
    return remember(pages) {
        {
            // The activity is looked up again at launch time; without one the fallback runs
            // instead.
            val activity = DocScan.activity(context)
            if (activity == null) {
                fallback()
            } else {
                // This catches synchronous throws from the client, while the listeners handle
                // failures that arrive later.
                runCatching {
                    GmsDocumentScanning.getClient(DocScan.options)
                        .getStartScanIntent(activity)
                        .addOnSuccessListener { intentSender ->
                            runCatching {
                                // A null sender or a failed launch throws here and ends in the
                                // fallback.
                                launcher.launch(IntentSenderRequest.Builder(intentSender!!).build())
                            }.onFailure { fallback() }
                        }
                        .addOnFailureListener { e ->
                            KirtiLog.i("Scan", "document scanner unavailable: ${e.message}")
                            fallback()
                        }
                }.onFailure { fallback() }
            }
        }
    }
}
