/*
 * Runs the homework capture screen: it lists earlier homework, gathers page drafts and sends them
 * off as a new homework. When it opens for a child, pages parked for that child are moved into the
 * draft list, and a separate effect signs in, prepares the voice engines and loads the teacher
 * name and the homework list. The add button encodes the drafts off the main thread, rejects them
 * if Pages reports a problem, creates the homework through the api, then clears the drafts and
 * opens the review screen. ModelStatus turns the offline listening model state into a status line
 * and a progress bar.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.KHomeworkSummary
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.voice.SupertonicEngine
import com.ralmeza.studybuddy.kirti.voice.VoskModelState
import com.ralmeza.studybuddy.kirti.voice.VoskModels
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Eyebrow
import com.ralmeza.studybuddy.ui.design.Heading
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.ScreenFrame
import com.ralmeza.studybuddy.ui.design.Space
import com.ralmeza.studybuddy.ui.design.StatusLine
import com.ralmeza.studybuddy.ui.design.clickableCard
import com.ralmeza.studybuddy.ui.usage.UsageTop
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared by the unpacking and downloading messages in ModelStatus.
 */
private const val LISTEN_NAME = "offline listening"

@Composable
fun KirtiCaptureScreen(childId: String, nav: NavHostController) {
    val ctx = LocalContext.current
    val appVm = rememberAppViewModel()
    val scope = rememberCoroutineScope()
    val demo = remember { mutableStateOf(KirtiServices.demoMode) }
    // Keyed on demo.value, so a change of mode builds a new api client, and the effect below runs
    // again with it.
    val api = remember(demo.value) { KirtiServices.api(ctx) }
    // Starts from the name BuddyNames gives with no teacher name, and stays that way if the
    // teacher lookup below fails.
    val teacherName = remember { mutableStateOf(BuddyNames.of(childId, null)) }
    val homework = remember { mutableStateOf<List<KHomeworkSummary>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val pages = remember { mutableStateListOf<PageDraft>() }
    // Any capture failure message goes to the same error line as upload failures.
    val capture = rememberPageCapture(pages) { error.value = it }
    // Collecting the flow as state redraws the screen on every model state change, so ModelStatus
    // keeps up with the download.
    val model = VoskModels.state.collectAsState().value

    // remove both reads and drops the parked pages, so they are added to the drafts once and not
    // again when this effect runs later.
    LaunchedEffect(childId) {
        KirtiServices.pendingPages.remove(childId)?.forEach { (path, name) ->
            pages.add(PageDraft(File(path), name))
        }
    }
    // Sign-in comes first because the teacher and homework calls below depend on it; the voice
    // steps run before those calls.
    LaunchedEffect(demo.value) {
        KirtiServices.ensureAuth(appVm?.state?.value?.familyId)
        VoskModels.refresh(ctx)
        SupertonicEngine.warm(ctx)
        // The model download starts only when listening is turned on; otherwise refresh only
        // updates the state shown by ModelStatus.
        if (KirtiServices.listenEnabled) VoskModels.autoDownload(ctx)
        // A failed teacher lookup is swallowed, so the fallback name stays and no error is shown.
        runCatching { teacherName.value = BuddyNames.of(childId, api.teacher(childId).name) }
        try {
            // A successful load also clears any error left from an earlier run; a
            // KirtiApiException empties the list and shows its friendly text.
            homework.value = api.listHomework(childId)
            error.value = null
        } catch (e: KirtiApiException) {
            homework.value = emptyList()
            error.value = e.friendly
        }
    }

    ScreenFrame {
        TopRow("Add homework") { nav.popBackStack() }
        UsageTop(childId, !KirtiServices.parentUnlocked)
        Row(horizontalArrangement = Arrangement.spacedBy(Space.L), verticalAlignment = Alignment.CenterVertically) {
            KirtiMascot(size = 96.dp)
            Text(
                "Take a photo or upload the homework to add it for your child. ${teacherName.value} reads it, then goes " +
                    "through the questions with your child one by one, with clues, never the answers.",
                modifier = Modifier.weight(1f).testTag("kirti-capture-intro"),
                color = BrandTokens.ink, style = MaterialTheme.typography.bodyLarge,
            )
        }
        // Previously added homework; each card opens the screen that fits its status.
        if (homework.value.isNotEmpty()) {
            Eyebrow("Your homework")
            homework.value.forEach { hw ->
                val tint = if (hw.status == "reported") BrandTokens.mint else BrandTokens.butter
                Pastel(tint, modifier = Modifier.clickableCard { nav.navigate(KirtiRules.routeFor(hw.id, hw.status)) }.testTag("kirti-hw-${hw.id}")) {
                    // A blank title shows as "Homework".
                    Text(hw.title.ifBlank { "Homework" }, color = BrandTokens.ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    StatusLine("•", KirtiRules.statusLabel(hw.status, teacherName.value))
                    Text(KirtiRules.showTime(hw.createdAt), color = BrandTokens.ink, style = MaterialTheme.typography.bodyMedium)
                    // The handout link appears only for these two statuses.
                    if (hw.status == "reported" || hw.status == "fixup_offered") {
                        TextButton({ nav.navigate(KirtiRules.Routes.report(hw.id)) }) { Text("Parent handout", color = BrandTokens.action) }
                    }
                }
            }
        }
        Heading(
            "Take a photo or upload",
            "Fit the whole page in the photo, or choose a PDF or picture. Add every page of the homework.",
        )
        PageReview(pages, capture)
        CaptureButtons(pages, capture, sampleLines = listOf("MATHS / FRACTIONS", "1. What is one half of 8?", "2. Which is bigger: 1/2 or 1/4?", "3. How many quarters make one whole?", "4. 3 of 4 pizza slices eaten: what fraction?"), chooseLabel = "Upload PDF or picture")
        error.value?.let { ErrorCard(it) }

        // While sending, the progress view replaces the button, so it can't be tapped again until
        // the request ends.
        if (sending.value) {
            ReadingProgress(teacherName.value, null, true)
        } else {
            // sending is set and the old error cleared before the coroutine starts, so the button
            // goes away at once.
            PrimaryButton("Add this homework", onClick = {
                sending.value = true; error.value = null
                scope.launch {
                    try {
                        // Encoding reads the page files, so it runs off the main thread.
                        val uploads = withContext(Dispatchers.IO) { pages.toList().map { Pages.encode(it) } }
                        // A non-null problem message stops the upload here; the finally block
                        // still turns sending off.
                        Pages.problem(uploads)?.let { error.value = it; return@launch }
                        val hw = api.createHomework(childId, null, uploads)
                        // The drafts are cleared only after the homework is created, so on failure
                        // the pages stay for another try.
                        pages.clear(); nav.navigate(KirtiRules.Routes.review(hw.id))
                    } catch (e: KirtiApiException) {
                        error.value = e.friendly
                    } finally {
                        // Runs after success, an early return or a caught API error, so the button
                        // always comes back.
                        sending.value = false
                    }
                }
            }, enabled = pages.isNotEmpty(), modifier = Modifier.testTag("kirti-read"))
        }

        ModelStatus(model)
        TextButton({ nav.navigate(KirtiRules.Routes.teacher(childId)) }, modifier = Modifier.testTag("kirti-teacher-link")) { Text("${teacherName.value}'s settings (grown-ups) ›", color = BrandTokens.action) }
    }
}

/**
 * Each model state gets one status line; only Downloading also draws a progress bar.
 */
@Composable
fun ModelStatus(model: VoskModelState) {
    when (model) {
        is VoskModelState.Ready -> Text("✓ Offline listening ready", color = BrandTokens.ink, style = MaterialTheme.typography.bodyMedium)
        // Missing, Failed and Queued share one message, since phone speech is used in all three.
        VoskModelState.Missing, is VoskModelState.Failed, VoskModelState.Queued -> Text("Offline listening not downloaded yet (phone speech is used meanwhile).", color = BrandTokens.ink, style = MaterialTheme.typography.bodyMedium)
        VoskModelState.Unpacking -> Text("Unpacking $LISTEN_NAME…", color = BrandTokens.ink, style = MaterialTheme.typography.bodyMedium)
        is VoskModelState.Downloading -> {
            // A fraction of 0.37 becomes "37%" because toInt truncates 37.0; a null fraction adds
            // nothing after the ellipsis.
            Text("Getting $LISTEN_NAME ready… ${model.fraction?.let { "${(it * 100).toInt()}%" } ?: ""}", color = BrandTokens.ink, style = MaterialTheme.typography.bodyMedium)
            // A known fraction gives a bar that fills to that point, and a null fraction falls
            // through the elvis to a bar with no set progress.
            model.fraction?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth(), color = BrandTokens.action) }
                ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = BrandTokens.action)
        }
    }
}
