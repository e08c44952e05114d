/*
 * Drives a child's homework sheet through three Compose screens: photographing and sending the
 * pages, the child's result, and the grown-up's report. rememberHomework loads the homework
 * through KirtiApi and loads it again when its key changes, so the result and report screens
 * reload by bumping a counter. The sheet screen hands its pages to markSheet, and while the status
 * is "marking" it polls with pollMarked. It then moves to the result route or returns to capture
 * with Kirti's message. The result and report screens share ItemList for the per-question view.
 * They pass raw State holders to helpers so that coroutines outside the composable can write the
 * same error, busy and refresh values.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.Job81Services
import com.ralmeza.studybuddy.kirti.KAttempt
import com.ralmeza.studybuddy.kirti.KHomework
import com.ralmeza.studybuddy.kirti.KProgress
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.OverrideRules
import com.ralmeza.studybuddy.kirti.RewardsStore
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Eyebrow
import com.ralmeza.studybuddy.ui.design.Heading
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.ScreenFrame
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.StatusLine
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Loads the homework, again whenever [key] changes. Returns the homework, the
 *  load error and a setter for a newer copy of the homework. */
@Composable
private fun rememberHomework(
    api: KirtiApi, id: String, key: Any? = Unit,
): Triple<KHomework?, String?, (KHomework) -> Unit> {
    // Stays null until the first load succeeds, so callers treat null as still loading unless the
    // error is set.
    var sheet by remember { mutableStateOf<KHomework?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // A change of id or key cancels a running load and starts a new one, so passing a bumped
    // counter as key is how callers force a reload.
    LaunchedEffect(id, key) {
        try {
            sheet = api.homework(id)
            error = null
        } catch (e: KirtiApiException) {
            error = e.friendly
        }
    }
    // The setter installs a homework obtained from another call without fetching again; the next
    // keyed reload overwrites it.
    return Triple(sheet, error) { updated -> sheet = updated }
}

/** Polls the homework every 1.5 s until it has left "marking", passing the
 *  latest attempt's progress on while it waits. */
internal suspend fun pollMarked(
    api: KirtiApi,
    id: String,
    onProgress: (KProgress?) -> Unit = {},
): KHomework {
    // The loop has no cap on tries; it ends only when the status is something other than "marking"
    // or when homework() throws.
    while (true) {
        val fresh = api.homework(id)
        // The first check runs before any delay, so a homework that is already marked returns at
        // once.
        if (fresh.status != "marking") return fresh
        // The progress is null when there are no attempts or the last one has no progress.
        onProgress(fresh.attempts.lastOrNull()?.progress)
        delay(1_500L)
    }
}

/** Kirti's thinking line while marking, with an ETA line when the progress
 *  has one to offer. */
@Composable
private fun MarkingProgress(name: String, progress: KProgress?) {
    // A missing or blank label falls back to the name line; for example, a label of "  " shows
    // "<name> is checking your work…".
    KirtiThinking(progress?.label?.takeIf { it.isNotBlank() } ?: "$name is checking your work…")
    // The ETA line is drawn only when etaText() returns a non-null string.
    progress?.etaText()?.let { eta ->
        Text(
            eta,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("kirti-marking-eta"),
        )
    }
}

/**
 * Lets the child photograph pages and send them for marking, then waits on the marking. The State
 * objects are kept next to their delegates because markSheet receives them and writes error,
 * marking and progress from its coroutine.
 */
@Composable
fun KirtiSheetScreen(homeworkId: String, nav: NavHostController) {
    val ctx = LocalContext.current
    val api = remember { KirtiServices.api(ctx) }
    val scope = rememberCoroutineScope()
    val pages = remember { mutableStateListOf<PageDraft>() }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val markingState = remember { mutableStateOf(false) }
    var marking by markingState
    val progressState = remember { mutableStateOf<KProgress?>(null) }
    var progress by progressState
    // Capture failures go to the same error line that is shown above the send button.
    val capture = rememberPageCapture(pages) { error = it }
    val (homework, loadError) = rememberHomework(api, homeworkId)
    // Called before the homework loads as well, with null ids.
    val name = BuddyNames.of(homework?.childId, homework?.teacherName)

    // A refusal during marking comes back to the sheet: show Kirti's message
    // here and let a clearer photo be taken.
    LaunchedEffect(homework?.status) {
        // Keyed on the status, this effect runs again on every status change, including the first
        // move from null to the loaded value.
        if (homework?.status == "awaiting_sheet" && homework.attempts.isNotEmpty()) {
            homework.kirtiMessage?.say?.takeIf { it.isNotBlank() }?.let { error = it }
        }
        // Only "marking" continues. Opening the screen while a sheet is still being marked
        // therefore resumes polling instead of showing capture.
        if (homework?.status != "marking") return@LaunchedEffect
        marking = true
        try {
            val fresh = pollMarked(api, homeworkId) { progress = it }
            // "awaiting_sheet" means the photo was refused and the child stays here; any other
            // final status moves on to the result.
            if (fresh.status == "awaiting_sheet") {
                // The fallback text is used only when the message or its say is null.
                error = fresh.kirtiMessage?.say
                    ?: "$name couldn't read that photo. Please take a clearer one."
                marking = false
            } else {
                kirtiStep(nav, KirtiRules.Routes.result(homeworkId))
            }
        } catch (e: KirtiApiException) {
            error = e.friendly
            marking = false
        }
    }

    ScreenFrame {
        TopRow("My sheet") { nav.popBackStack() }
        loadError?.let { ErrorCard(it) }
        // The early return hides the capture controls and the send button while marking, so a
        // second send cannot start.
        if (marking) {
            MarkingProgress(name, progress)
            return@ScreenFrame
        }

        // Any earlier attempt switches the heading to the fixed-sheet wording.
        val fixingUp = (homework?.attempts?.size ?: 0) > 0
        Heading(
            if (fixingUp) "Photograph your fixed sheet" else "Photograph your sheet",
            "Write your answers on paper first. Then take a clear photo of each page.",
        )
        PageReview(pages, capture)
        CaptureButtons(
            pages, capture,
            listOf("My answers", "1. 4", "2. one half", "3. 4", "4. 3/4"),
        )
        error?.let { ErrorCard(it) }
        // The button is enabled only once at least one page has been captured.
        PrimaryButton(
            "Send to $name",
            Modifier.testTag("kirti-send-sheet"),
            pages.isNotEmpty(),
        ) {
            // Setting marking first shows the progress view immediately, before markSheet makes
            // its first call.
            marking = true
            error = null
            scope.launch {
                markSheet(api, homeworkId, pages, name, nav, errorState, markingState, progressState)
            }
        }
    }
}

/**
 * Shows the child's result, speaks Kirti's caption, then either offers a fix-up or points to the
 * grown-up's report.
 */
@Composable
fun KirtiResultScreen(homeworkId: String, nav: NavHostController) {
    val ctx = LocalContext.current
    val api = remember { KirtiServices.api(ctx) }
    val scope = rememberCoroutineScope()
    // Incrementing this counter reloads the homework, both from the error card's retry and from
    // the fix-up helpers that receive the State.
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState
    val (homework, loadError) = rememberHomework(api, homeworkId, refresh)
    val voice = remember { KirtiServices.voice(ctx) }
    // Runs once; the value VoiceReleaser returns is the dispose result that runs when the screen
    // leaves composition.
    DisposableEffect(Unit) { VoiceReleaser(voice) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Gates the song so it waits until the spoken caption has finished or timed out.
    var voiceDone by remember { mutableStateOf(false) }

    val attempt = homework?.let { KirtiRules.latestAttempt(it) }
    val name = BuddyNames.of(homework?.childId, homework?.teacherName)
    val fixupOffered = homework?.status == "fixup_offered"
    val wrong = homework != null && attempt != null &&
        OverrideRules.hasWrong(homework, attempt)
    // Kirti's spoken line for this result.
    val caption = buildList {
        if (homework != null && attempt != null) {
            homework.kirtiMessage?.say?.takeIf { it.isNotBlank() }?.let(::add)
                ?: add(
                    if (fixupOffered) {
                        "Good effort! Some answers need another look. Shall we fix the tricky ones together? I'll give you clues."
                    } else if ((KirtiRules.percent(attempt) ?: 0.0) >= 100.0) {
                        "Wow, every answer shines! I'm so proud of you."
                    } else {
                        "Well done for finishing! Show your grown-up what you did."
                    },
                )
        }
    }.joinToString(" ").let { OverrideRules.withCheckLine(it, wrong) }
    val appVm = rememberAppViewModel()
    // Called only once the homework has loaded; no grown-up overrides are passed here, unlike the
    // report.
    if (homework != null) AwardSheetRewards(api, appVm, homework)

    // Keyed on the caption, so a new caption cancels the pending timeout and speaks again.
    LaunchedEffect(caption) {
        if (caption.isNotEmpty()) {
            voice.speak(caption) { voiceDone = true }
            // A voice that never comes back must not freeze the actions.
            delay(12_000)
            // Whichever comes first, the callback or the timeout, sets the flag; the later one
            // sets it to true again with no further effect.
            voiceDone = true
        }
    }

    ScreenFrame {
        TopRow("How did it go?") { nav.popBackStack() }
        // Either error offers a retry that loads the homework again.
        (loadError ?: error)?.let { ErrorCard(it) { refresh++ } }
        if (homework == null || attempt == null) {
            // With a load error, only its card is shown; otherwise the spinner covers the wait for
            // the first load.
            if (loadError == null) Busy("Opening your result…")
            return@ScreenFrame
        }

        KirtiMascot()
        CaptionCard(name, caption)
        // The song follows once Kirti has finished speaking.
        if (!fixupOffered) SongAfterSheet(homework.childId, homeworkId, voiceDone)

        // The improvement card appears only for a real gain, where to is greater than from.
        KirtiRules.improvement(homework)
            ?.takeIf { it.to > it.from }
            ?.let { imp ->
                Pastel(BrandTokens.mint) {
                    KirtiResultImprovement(imp)
                }
            }

        val (correct, total) = OverrideRules.score(homework, attempt)
        Text(
            "$correct of $total already shining ⭐",
            color = BrandTokens.ink,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("kirti-result-score"),
        )
        var zoom by remember { mutableStateOf<Bitmap?>(null) }
        // Passing true as child hides answers, slips and override buttons; there are no overrides
        // on this screen.
        ItemList(api, homework, attempt, true, onZoom = { zoom = it })
        zoom?.let { ZoomDialog(it) { zoom = null } }
        when {
            // Busy is checked first, so both fix-up buttons vanish while a call is running, which
            // blocks double taps.
            busy -> Busy("One moment…")
            fixupOffered -> {
                PrimaryButton("Yes, let's fix them", Modifier.testTag("kirti-fixup-yes")) {
                    busy = true
                    // The helper gets the refresh, error and busy States so it can reload, report
                    // a failure and clear busy from its coroutine.
                    scope.launch { fixupAndRoute(api, homeworkId, nav, refreshState, errorState, busyState) }
                }
                SecondaryButton("Not now", Modifier.testTag("kirti-fixup-no")) {
                    busy = true
                    scope.launch { fixupAndReload(api, homeworkId, refreshState, errorState, busyState) }
                }
            }
            else -> {
                Text(
                    "Your grown-up will get the report.",
                    color = BrandTokens.ink,
                    style = MaterialTheme.typography.bodyLarge,
                )
                PrimaryButton("Grown-up: see the report", Modifier.testTag("kirti-to-report")) {
                    kirtiStep(nav, KirtiRules.Routes.report(homeworkId))
                }
            }
        }
    }
}

/**
 * Whole values print without a decimal part, and others print with one decimal in the default
 * locale. For example, 7.0 gives "7" and 2.5 gives "2.5".
 */
internal fun fmt(d: Double) =
    if (d % 1.0 == 0.0) "${d.toLong()}" else String.format("%.1f", d)

/** The per-question list shared by the result and report screens: each
 *  question's verdict, its picture and, for a grown-up, the answers, the
 *  feedback and the override buttons. [child] hides the grown-up's details. */
@Composable
internal fun ItemList(
    api: KirtiApi?,
    homework: KHomework,
    attempt: KAttempt,
    child: Boolean,
    all: List<KAttempt> = emptyList(),
    onZoom: (Bitmap) -> Unit = {},
    overrides: Map<String, Boolean?> = emptyMap(),
    busyQ: String? = null,
    onOverride: ((String, Boolean) -> Unit)? = null,
) {
    // Questions are ordered by n, and each is matched to the first attempt item with its id; item
    // is null when the attempt has none.
    homework.questions.sortedBy { it.n }.forEach { q ->
        val item = attempt.items.firstOrNull { it.questionId == q.id }
        // Only an explicit true counts, so a null verdict is styled and labelled like a wrong one.
        val correctOnFile = OverrideRules.final(q, item, overrides) == true
        val byGrownUp = OverrideRules.overridden(q, item, overrides)
        Pastel(
            if (correctOnFile) BrandTokens.mint else BrandTokens.butter,
            Modifier.testTag("kirti-item-${q.id}"),
        ) {
            // The override check comes before plain correctness, and the child and grown-up see
            // different wording for it.
            Eyebrow(
                when {
                    byGrownUp && child -> "✓ Question ${q.n} · your grown-up checked it"
                    byGrownUp -> "✓ Question ${q.n} · marked correct by you"
                    correctOnFile -> "✓ Question ${q.n}"
                    else -> "↺ Question ${q.n} · let's look again"
                },
            )
            Text(q.text, color = BrandTokens.ink, style = MaterialTheme.typography.bodyLarge)
            // The picture is drawn only when an api is given, and the question's own image URL is
            // preferred over the item's.
            if (api != null) QuestionPicture(
                api,
                homework.id,
                q.id,
                imageUrl = q.imageUrl ?: item?.imageUrl,
                maxHeight = 160.dp,
                pictureDescription = "Question ${q.n} on the worksheet",
                onZoom = onZoom,
            )
            // The full series, earliest first, when there is one.
            if (!child && all.size > 1) {
                all.sortedBy { it.n }.forEach { at ->
                    val entry = at.items.firstOrNull { it.questionId == q.id } ?: return@forEach
                    // A null verdict, meaning not decided, shows "·".
                    val mark = when (entry.correct) {
                        true -> "✓"
                        false -> "✗"
                        null -> "·"
                    }
                    val label = if (at.mode == "fixup") " (fix-up)" else ""
                    val wrote = entry.childAnswer?.let { "wrote $it" } ?: "no answer read"
                    Text(
                        "Attempt ${at.n}$label: $mark $wrote",
                        color = BrandTokens.ink,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else if (!child) {
                // With one attempt or none in all, a grown-up sees just the latest answer.
                item?.childAnswer?.let {
                    Text("Wrote: $it", color = BrandTokens.ink, style = MaterialTheme.typography.bodyMedium)
                }
            }
            val feedback = item?.feedback?.takeIf { it.isNotBlank() }
            if (feedback != null) {
                Text(
                    feedback,
                    color = BrandTokens.ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The slip is hidden from the child and once a grown-up has overridden the question.
            val slip = if (!child) item?.errorType?.takeIf { !byGrownUp } else null
            if (slip != null) {
                Text(
                    "Kind of slip: $slip",
                    color = BrandTokens.ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // A grown-up can mark a wrong answer correct, or undo that. While
            // saving, a status line replaces the button.
            if (!child && onOverride != null) {
                when {
                    // Checked in order: saving, then undo, then mark-correct. A question already
                    // correct without an override gets no button, and neither does one with no
                    // item.
                    busyQ == q.id -> {
                        StatusLine(
                            "•",
                            "Saving…",
                        )
                    }
                    byGrownUp -> {
                        SecondaryButton(
                            "Undo: mark as wrong again",
                            Modifier.testTag("kirti-override-undo-${q.id}"),
                            false,
                        ) { onOverride(q.id, false) }
                    }
                    !correctOnFile && item != null -> {
                        SecondaryButton(
                            "✓ Mark as correct",
                            Modifier.testTag("kirti-override-${q.id}"),
                            false,
                        ) { onOverride(q.id, true) }
                    }
                }
            }
        }
    }
}

/**
 * Shows the grown-up's report, with per-question overrides, the decision and reward picking. Most
 * state lives here as State holders and is handed to KirtiReportScreenContent.
 */
@Composable
fun KirtiReportScreen(homeworkId: String, nav: NavHostController) {
    val ctx = LocalContext.current
    val api = remember { KirtiServices.api(ctx) }
    val model = rememberAppViewModel()
    val scope = rememberCoroutineScope()
    val refreshState = remember { mutableIntStateOf(0) }
    val refresh by refreshState
    // setHomework lets decide adopt the homework returned by the server without a reload.
    val (homework, loadError, setHomework) = rememberHomework(api, homeworkId, refresh)
    // The zoom lives here too, so a grown-up can check the work on the report.
    val zoomState = remember { mutableStateOf<Bitmap?>(null) }
    var zoom by zoomState
    // The page of the sheet shown on the report.
    val pageState = remember { mutableIntStateOf(0) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val pickingState = remember { mutableStateOf(false) }
    var pickingReward by pickingState
    val newRewardState = remember { mutableStateOf("") }
    val overridingState = remember { mutableStateOf<String?>(null) }
    var overridingQuestionId by overridingState
    // The grown-up's overrides held on this device, by question id.
    val overridesApi = remember { Job81Services.api(ctx) }
    val localState = remember {
        // Read once when the state is first created, keeping only each override's correct flag.
        mutableStateOf<Map<String, Boolean?>>(overridesApi.localOverrides(homeworkId).mapValues { it.value.correct })
    }
    var localOverrides by localState
    // Passing the local overrides lets the rewards take the grown-up's changes into account.
    if (homework != null) AwardSheetRewards(api, model, homework, localOverrides)

    // Saves a grown-up's verdict on one question, then refreshes the child's
    // rewards; a failed rewards refresh is ignored.
    fun setOverride(questionId: String, correct: Boolean) {
        // Marks which question is saving; the finally block clears it whether the call succeeds or
        // fails.
        overridingQuestionId = questionId
        error = null
        scope.launch {
            try {
                val reply = if (correct) overridesApi.overrideQuestion(homeworkId, questionId)
                else overridesApi.undoOverride(homeworkId, questionId)
                // The new map is built from the old map, the request and the server's reply.
                localOverrides = OverrideRules.afterReply(localOverrides, questionId, correct, reply)
                // Without a child id the rewards refresh is skipped, and the finally block still
                // clears the saving mark.
                val childId = homework?.childId ?: return@launch
                // runCatching drops any failure here, so a rewards error never reaches the error
                // line.
                runCatching { api.rewards(childId) }.getOrNull()?.let { fresh -> RewardsStore.put(childId, fresh) }
            } catch (e: KirtiApiException) {
                error = e.friendly
            } finally {
                overridingQuestionId = null
            }
        }
    }

    // Sends the grown-up's decision, adopts the returned homework and assigns
    // the picked reward, if any.
    fun decide(decision: String, rewardId: String?) {
        // Busy is set before the launch so the UI reacts on the same frame as the tap.
        busy = true
        scope.launch {
            try {
                val updated = api.decide(homeworkId, decision, rewardId, null)
                setHomework(updated)
                // The reward is assigned only after the decision has been saved and adopted, and
                // only when a model is present.
                if (rewardId != null) model?.assignReward(rewardId, "homework", homeworkId)
                // The picker closes only on success; after a failure it stays open with the error
                // shown.
                pickingReward = false
            } catch (e: KirtiApiException) {
                error = e.friendly
            } finally {
                busy = false
            }
        }
    }

    ScreenFrame {
        // The State holders let the content read and write the same values that setOverride and
        // decide change.
        KirtiReportScreenContent(
            nav, loadError, homework, api, homeworkId, model,
            errorState, refreshState, localState, pageState, zoomState, overridingState,
            busyState, pickingState, newRewardState,
            setOverride = { questionId, correct -> setOverride(questionId, correct) },
            decide = { decision, rewardId -> decide(decision, rewardId) },
        )
    }
    // The dialog is drawn after the frame, so it sits outside the ScreenFrame content.
    zoom?.let { bitmap -> ZoomDialog(bitmap) { zoom = null } }
}
