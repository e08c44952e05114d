/*
 * Compose screens for checking the questions read from a homework photo before a study session
 * starts. KirtiReviewScreen polls the homework once a second while its status is "reading". When
 * reading ends it copies the questions, sorted by number, into a local edit list and shows a
 * branch for the status: reading progress, the no-text retake card, an error card or the question
 * list. Starting saves every question as confirmed and moves to the session route. NoTextCard
 * collects a new page, uploads it as a fresh homework and opens that homework's review.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.kirti.KQuestion
import com.ralmeza.studybuddy.kirti.KHomework
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.voice.KirtiVoice
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Heading
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.SbIcon
import com.ralmeza.studybuddy.ui.design.ScreenFrame
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.StatusLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compared with the homework's error field to tell a photo with no writing apart from other failed
 * reads.
 */
const val NO_TEXT = "no_text"

/** Shown when the photo had no readable writing. Offers a retake in place; a fresh homework is
 *  created as soon as a new page is captured. */
@Composable
fun NoTextCard(
    teacher: String,
    childId: String,
    title: String,
    nav: NavHostController,
) {
    val ctx = LocalContext.current
    val api = remember { KirtiServices.api(ctx) }
    val pages = remember { mutableStateListOf<PageDraft>() }
    var retakeError by remember { mutableStateOf<String?>(null) }
    var retaking by remember { mutableStateOf(false) }
    // Captured or chosen pages are appended to pages, and a capture error is stored in retakeError
    // for display below the card.
    val pageCapture = rememberPageCapture(pages) { retakeError = it }
    // Keying the effect on the page count restarts it only when a page is added; with zero pages
    // it returns at once.
    val count = pages.size
    // When a new page is captured, upload it, create a fresh homework and open its review.
    LaunchedEffect(count) {
        // Only the newest page is used, so after two captures (count 2) the upload holds just the
        // second one.
        val d = pages.lastOrNull() ?: return@LaunchedEffect
        retaking = true
        try {
            val photo = withContext(Dispatchers.IO) { d.toInlineImage() }
            // A blank title is sent as null, and the photo goes as a one-element list to a new
            // homework rather than into the failed one.
            val created = api.createHomework(childId, title.ifBlank { null }, listOf(photo))
            // On success retaking stays true, so the busy line remains until navigation leaves
            // this card.
            kirtiStep(nav, KirtiRules.Routes.review(created.id))
        } catch (e: KirtiApiException) {
            // Only KirtiApiException is caught; resetting retaking brings the buttons back for
            // another try.
            retakeError = e.friendly
            retaking = false
        }
    }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        BuddyFace(mood = BuddyMood.ENCOURAGE, key = null, size = 130.dp)
    }
    Pastel(color = BrandTokens.peach, modifier = Modifier.testTag("kirti-no-text")) {
        Text(
            "Hmm, no writing here",
            color = BrandTokens.ink,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            "I can't see any writing in this photo. Let's take a clearer one: hold the phone flat over the sheet, in good light, so the whole page fits.",
            color = BrandTokens.ink,
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            "$teacher is ready when you are!",
            color = BrandTokens.inkSoft,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    retakeError?.let { Text(it, color = BrandTokens.ink) }
    // While the upload runs the buttons are hidden, so a second capture cannot start a parallel
    // upload.
    if (retaking) {
        Busy("Sending your new photo to $teacher…")
    } else {
        PrimaryButton(
            "Take a new photo", icon = SbIcon.CAMERA,
            modifier = Modifier.heightIn(min = 72.dp).testTag("kirti-retake"),
            onClick = { pageCapture.takePhoto(null) },
        )
        SecondaryButton(
            "Choose a picture",
            onClick = { pageCapture.choose() },
            modifier = Modifier.testTag("kirti-retake-choose"),
        )
        SecondaryButton("Back to my homework", onClick = { nav.popBackStack() })
    }
}

/**
 * Review screen: polls until the homework has been read, then shows the extracted questions so
 * the child can check them before starting. Failed reads offer a retake or a way back.
 */
@Composable
fun KirtiReviewScreen(homeworkId: String, nav: NavHostController) {
    val ctx = LocalContext.current
    var homework by remember { mutableStateOf<KHomework?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Incrementing this from ErrorCard's retry restarts the polling effect below.
    var retryKey by remember { mutableStateOf(0) }
    // Edits live only here until Start saves them; QuestionItemContent receives this list and the
    // two states below and changes them.
    val edits = remember { mutableStateListOf<KQuestion>() }
    val editingState = remember { mutableStateOf<String?>(null) }
    val zoomState = remember { mutableStateOf<Bitmap?>(null) }
    var zoom by zoomState
    val api = remember { KirtiServices.api(ctx) }
    val scope = rememberCoroutineScope()
    val voice = remember { KirtiServices.voice(ctx) }
    // Stops any speech when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { voice.stop() } }
    // The zoom dialog shows whenever a bitmap is set, and dismissing it clears the bitmap.
    zoom?.let { b -> ZoomDialog(b) { zoom = null } }

    // Poll once a second until the homework is no longer being read.
    LaunchedEffect(retryKey) {
        // Clearing the error lets a retry show the reading branch again instead of the old error.
        error = null
        while (true) {
            try {
                val h = api.homework(homeworkId)
                homework = h
                // Any status other than "reading" ends polling, including "failed".
                if (h.status != "reading") {
                    // The isEmpty guard keeps local edits when polling reruns: a failed save sets
                    // error, retry bumps retryKey, and the reloaded questions do not overwrite the
                    // child's changes.
                    if (edits.isEmpty()) edits += h.questions.sortedBy { it.n }
                    return@LaunchedEffect
                }
                // The delay is cancellable, so leaving the screen cancels this coroutine and ends
                // the loop.
                delay(1_000L)
            } catch (e: KirtiApiException) {
                // An API error stops polling for good until retryKey changes.
                error = e.friendly
                return@LaunchedEffect
            }
        }
    }

    val h = homework
    // Before the first response both arguments are null.
    val who = BuddyNames.of(h?.childId, h?.teacherName)
    // A homework already past review is routed to the step it is actually in.
    LaunchedEffect(h?.status) {
        val st = h?.status ?: return@LaunchedEffect
        // Runs once per status change; any status outside the three this screen handles sends the
        // user to the route KirtiRules.routeFor picks for it.
        if (st !in setOf("reading", "ready", "failed")) kirtiStep(nav, KirtiRules.routeFor(homeworkId, st))
    }
    ScreenFrame {
        TopRow("Your homework", onBack = { nav.popBackStack() })
        when {
            // The error check comes first, so a failed save or poll replaces even a loaded
            // question list.
            error != null -> ErrorCard(error!!, onRetry = { retryKey++ })
            h == null || h.status == "reading" -> {
                ReadingProgress(who, h?.progress)
                Text("Please keep this screen open. $who is still working while the bar moves.", color = BrandTokens.ink)
            }
            h.status == "failed" && h.error == NO_TEXT -> {
                // Nothing was read, so there is nothing to review: offer a retake in place.
                NoTextCard(who, h.childId, h.title, nav)
            }
            // Here retry pops back rather than polling again, since the read itself failed.
            h.status == "failed" -> ErrorCard(
                if (h.error == "teacher_unavailable") "$who is resting right now. Please try again later."
                else "$who couldn't read these pages. Try clearer photos.",
                onRetry = { nav.popBackStack() },
            )
            else -> {
                Heading("Did I read it right?", "Let's check each question together.")
                // With no questions the start button below is disabled.
                if (edits.isEmpty()) StatusLine("!", "$who found no questions. Try clearer photos.")
                h.readSeconds?.let {
                    Text("Read in ${it.toInt()} seconds", modifier = Modifier.testTag("kirti-read-secs"), color = BrandTokens.inkSoft, style = MaterialTheme.typography.bodySmall)
                }
                edits.forEachIndexed { i, q ->
                    val flagged = q.check?.status == "fixed" || q.check?.status == "unsure"
                    Pastel(if (q.confirmed) BrandTokens.mint else BrandTokens.butter, Modifier.testTag("kirti-q-$i")) {
                        // QuestionItemContent returns the item's content, which is invoked with
                        // the Pastel block's receiver.
                        QuestionItemContent(q, flagged, api, homeworkId, i, who, editingState, zoomState, edits, voice).invoke(this)
                    }
                }
                if (saving) {
                    Busy("Saving…")
                } else {
                    PrimaryButton("Start with $who", Modifier.testTag("kirti-start"), enabled = edits.isNotEmpty()) {
                        // Setting saving before launching swaps the button for the busy line, so a
                        // second tap cannot save twice.
                        saving = true; scope.launch {
                            try {
                                // Questions still unchecked are confirmed as they stand.
                                val confirmed = edits.map { q -> q.copy(confirmed = true) }
                                api.saveQuestions(homeworkId, confirmed)
                                // Navigation happens only after the save returns without an
                                // exception.
                                kirtiStep(nav, KirtiRules.Routes.session(homeworkId))
                            } catch (e: KirtiApiException) { error = e.friendly; saving = false }
                        }
                    }
                    Text("Unchecked questions are confirmed when you start.", color = BrandTokens.ink, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
