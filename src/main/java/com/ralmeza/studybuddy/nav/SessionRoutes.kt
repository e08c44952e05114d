/*
 * Runs a child's study session as a set of screens driven by a shared engine view model.
 * sessionScreenFor maps the engine's SessionUi to a screen code. SessionRoute collects that state
 * and, when it is the entry on top, moves the back stack toward that screen, then draws the
 * composable for the screen it was given. Every session screen gets its view model from the C11
 * back-stack entry while that entry exists, so the prompt, help level and start time carry over
 * between screens. Navigation happens inside effects keyed on the target and the screen. A child
 * message that needs a safe adult ends the session and opens C32.
 */
package com.ralmeza.studybuddy.nav

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmeza.studybuddy.session.SessionUi
import com.ralmeza.studybuddy.session.SessionViewModel
import com.ralmeza.studybuddy.tutor.HelpLevel
import com.ralmeza.studybuddy.tutor.RecallPlanner
import com.ralmeza.studybuddy.tutor.TutorState
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.Waveform
import com.ralmeza.studybuddy.ui.design.C11TalkAttempt
import com.ralmeza.studybuddy.ui.design.C12GentleHint
import com.ralmeza.studybuddy.ui.design.C13VisualHelp
import com.ralmeza.studybuddy.ui.design.C14WorkedExample
import com.ralmeza.studybuddy.ui.design.C15TryIndependent
import com.ralmeza.studybuddy.ui.design.C16ReadTogether
import com.ralmeza.studybuddy.ui.design.C17ConfirmHandwriting
import com.ralmeza.studybuddy.ui.design.C18PracticeFeedback
import com.ralmeza.studybuddy.ui.design.C19Break
import com.ralmeza.studybuddy.ui.design.C20SessionComplete
import com.ralmeza.studybuddy.ui.design.C35Demonstrate
import com.ralmeza.studybuddy.ui.design.loadPreview
import com.ralmeza.studybuddy.ui.design.needsSafeAdult
import com.ralmeza.studybuddy.ui.design.photoUri
import com.ralmeza.studybuddy.ui.design.LocalReducedMotion
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/** The child's session screens (C11-C20, C35). */
val SESSION_SCREENS = setOf("C11", "C12", "C13", "C14", "C15", "C16", "C17", "C18", "C19", "C20", "C35")

/**
 * Screen reflecting the engine's current tutor state. [writtenWork] is set
 * when the child confirms written work on C17.
 */
fun sessionScreenFor(ui: SessionUi, writtenWork: Boolean): String {
    // Help screens need both non-null help text and the HELP state; HELP with null help text skips
    // every help branch and falls through to the checks below.
    val helping = ui.helpText != null && ui.tutorState == TutorState.HELP
    return when {
        // Branch order sets priority: finished beats break, break beats help, and written work
        // beats help level. For example, finished and onBreak both true gives C20, and HELP with
        // HINT after a C17 confirm gives C18.
        ui.finished -> "C20"
        ui.onBreak -> "C19"
        helping && writtenWork -> "C18"
        helping && ui.helpLevel == HelpLevel.HINT -> "C12"
        helping && ui.helpLevel == HelpLevel.VISUAL -> "C13"
        helping && ui.helpLevel == HelpLevel.WORKED_EXAMPLE -> "C14"
        // Demonstration help level: the buddy shows how it is done.
        helping && ui.helpLevel == HelpLevel.DEMONSTRATE -> "C35"
        // Only reached when not helping, so INDEPENDENT_CHECK always shows C15 whatever the prompt
        // holds.
        ui.tutorState == TutorState.INDEPENDENT_CHECK -> "C15"
        // A prompt with three underscores as a blank picks the reading screen: "The cat ___ on the
        // mat" gives C16, while "2 + 3 = ?" gives C11.
        ui.prompt.contains("___") -> "C16"
        else -> "C11"
    }
}

/**
 * The live engine view-model, scoped to the C11 back-stack entry so every
 * session screen shares the same instance; falls back to the current entry.
 */
@Composable
private fun sessionVm(ctx: RouteCtx): SessionViewModel {
    val entry = ctx.entry // re-resolve the owner when the entry changes
    val owner =
        remember(entry) {
            // getBackStackEntry throws when C11 is not on the stack; runCatching turns that into
            // null so the current entry is used instead. It fails only if there is no current
            // entry either.
            runCatching { ctx.nav.getBackStackEntry("C11") }.getOrNull() ?: ctx.entry ?: error("no owner")
        }
    // The same owner yields the same view model instance, so screens stacked above C11 read and
    // change one engine.
    return viewModel(owner)
}

/**
 * Draws one session screen and keeps the navigation stack in step with the engine. The route
 * passes in its own code as screen, which may differ from the engine's target until the effect
 * below navigates.
 */
@Composable
fun SessionRoute(c: RouteCtx, screen: String) {
    // Without a selected child nothing is drawn and no session starts.
    val child = c.child ?: return
    val vm = sessionVm(c)
    val ui by vm.ui.collectAsState()
    val context = c.context
    // saveable: a config change mid-session must not wipe the answer
    var answer by rememberSaveable { mutableStateOf("") }
    val photo = c.flow.workPhoto
    // The photo is decoded only on C17, and again only when the photo path or the screen changes.
    val preview = remember(photo, screen) { if (screen == "C17") loadPreview(context, photo) else null }
    // Saveable so the camera result, which can arrive after the activity is recreated, still knows
    // which file the picture went to.
    var photoFile by rememberSaveable { mutableStateOf<File?>(null) }
    // These use plain remember, so word selection, speaking toggle and tapped word reset on a
    // configuration change, unlike the answer.
    var selectedWords by remember { mutableStateOf(setOf<Int>()) }
    var speaking by remember { mutableStateOf(false) }
    var lastWord by remember { mutableStateOf<String?>(null) }
    val reducedMotion = LocalReducedMotion.current
    val title =
        remember(c.flow.homeworkId) {
            // Falls back to "Little practice" when no homework in the family matches the flow's
            // id.
            c.family.homework.firstOrNull { it.id == c.flow.homeworkId }?.title ?: "Little practice"
        }

    // Start the session once per child; the back handler is disabled.
    LaunchedEffect(child.id) { vm.startOnce(child.id) }
    val earlyExit = { vm.endEarly() }
    BackHandler(enabled = false) { earlyExit() }

    // Recomputed on every recomposition; the effect below relaunches only when the target or the
    // screen changes.
    val target = sessionScreenFor(ui, c.flow.writtenWork)
    LaunchedEffect(target, screen) {
        // Guard: before the engine has produced the first prompt, stay put;
        // on C17 stay put until the child confirms the writing.
        val idle = ui.prompt.isEmpty() && !ui.finished
        val confirming = screen == "C17" && target == "C11"
        // Only the screen on top moves the session on: one leaving (to C32 after a worrying
        // message, say) must not push the ended session back over it.
        val onTop = c.nav.currentBackStackEntry == c.entry
        // Example: on C11 with target C13 it navigates to C13, clearing everything above C11, and
        // single-top avoids a duplicate. On C12 with target C11 it pops back to C11.
        if (!idle && !confirming && onTop && target != screen) {
            // Non-inclusive pop keeps C11 itself, which owns the shared view model.
            if (target == "C11") c.nav.popBackStack("C11", false)
            else {
                c.nav.navigate(target) {
                    popUpTo("C11") { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
    }

    // If the child's latest message in this session needs a safe adult,
    // end the session and show the grown-up screen.
    val sessionChildLast =
        c.family.conversations.lastOrNull { it.childId == child.id && it.role == "child" }
    // The session's own start, shared by every session screen: a message typed on one screen is
    // still caught when it lands after the next screen has opened.
    val sessionStartedAt = vm.startedAt
    // Keyed on the latest child message id, so the check reruns only when a new child message
    // arrives.
    LaunchedEffect(sessionChildLast?.id) {
        val turn = sessionChildLast
        // `at` is compared to the start time as text, which orders correctly only while both use
        // the same ISO local date-time format. Turns stamped before this session started are
        // ignored, so an earlier message cannot end the new session. Only the screen on top acts.
        if (turn != null && turn.at >= sessionStartedAt && needsSafeAdult(turn.text) && c.nav.currentBackStackEntry == c.entry) {
            vm.endEarly()
            // Clears the stack down to the child's home, keeping home, before showing C32, so back
            // does not return into the ended session.
            c.nav.navigate("C32") { popUpTo(c.childHome()) { inclusive = false } }
        }
    }

    // A denied permission sends the child to C31 rather than listening.
    val micLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) vm.listenNow() else c.go("C31")
        }
    // Mic button: stop while listening, otherwise listen, asking for the
    // permission first when it is missing.
    val requestMic = {
        if (ui.listening) vm.stopListening()
        else if (hasPermission(context, Manifest.permission.RECORD_AUDIO)) vm.listenNow()
        else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
    // A mic note that mentions permission also routes to C31. Keying on the note means the same
    // note does not fire twice.
    LaunchedEffect(ui.micNote) {
        if (ui.micNote?.contains("permission") == true) c.go("C31")
    }
    // Reads the file set by scanAgain. A cancelled capture or a missing file leaves the flow's
    // photo and the screen unchanged.
    val camera =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            val file = photoFile
            if (ok && file != null) {
                c.flow.workPhoto = file.absolutePath
                c.nav.navigate("C17") {
                    popUpTo("C11") { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
    // Takes a photo of the written work into the cache directory.
    val scanAgain = {
        val dir = File(context.cacheDir, "work").apply { mkdirs() }
        val file = File(dir, "work-${System.currentTimeMillis()}.jpg")
        photoFile = file
        camera.launch(photoUri(context, file))
    }
    // The answer is cleared after it is handed to the engine, so the next question starts empty.
    val submit = {
        vm.submitAnswer(answer)
        answer = ""
    }
    // Clearing writtenWork stops sessionScreenFor from choosing C18 again; the word selection on
    // C13 is reset too.
    val tryAgain = {
        c.flow.writtenWork = false
        selectedWords = emptySet()
        vm.tryAgain()
    }
    // Null help text becomes empty, so help screens never receive null.
    val helpText = ui.helpText.orEmpty()

    when (screen) {
        "C11" ->
            C11TalkAttempt(
                title = title,
                mascot = child.mascot,
                prompt = ui.prompt.ifEmpty { "Getting your first question ready…" },
                buddyLine = ui.buddyLine,
                captions = child.accessibility.captions,
                listening = ui.listening,
                answer = answer,
                micNote = ui.micNote,
                timeLeft =
                    if (ui.secondsLeft > 0) {
                        "%d:%02d".format(ui.secondsLeft / 60, ui.secondsLeft % 60)
                    } else {
                        // Zero or less hides the timer. Otherwise minutes and zero-padded seconds
                        // are shown, e.g. 125 seconds gives "2:05".
                        null
                    },
                onAnswerChange = { answer = it },
                onMic = requestMic,
                onHint = { vm.requestHint() },
                onSubmit = submit,
                onCamera = scanAgain,
                onBreak = { vm.startBreak() },
                onExit = { vm.endEarly() },
            ) {
                // Shown only while listening or speaking: mint when the child speaks, lilac when
                // the buddy speaks, with reduced motion passed through.
                if (ui.listening || ui.speaking) {
                    Waveform(
                        active = true,
                        amplitude = ui.amplitude,
                        color = if (ui.listening) BrandTokens.mint else BrandTokens.lilac,
                        reduceMotion = reducedMotion,
                        contentDescription = if (ui.listening) "Listening to you" else "Buddy is speaking",
                    )
                }
            }
        "C12" ->
            C12GentleHint(
                title = title,
                mascot = child.mascot,
                question = "A little hint",
                explanation = helpText,
                onTryAgain = tryAgain,
                onVisualHelp = { vm.showHelp(HelpLevel.VISUAL) },
                onExit = earlyExit,
            )
        "C13" ->
            C13VisualHelp(
                title = title,
                mascot = child.mascot,
                explanation = helpText,
                wordCount = 4,
                selected = selectedWords,
                onToggle = {
                    selectedWords = if (it in selectedWords) selectedWords - it else selectedWords + it
                },
                onSpeak = { tryAgain(); requestMic() },
                onWorkedExample = { vm.showHelp(HelpLevel.WORKED_EXAMPLE) },
                onExit = earlyExit,
            )
        "C14" ->
            C14WorkedExample(
                title = title,
                mascot = child.mascot,
                example = "Let's look at another example",
                takeaway = "Same idea, different numbers.",
                explanation = helpText,
                speaking = speaking,
                onSpeak = {
                    if (speaking) vm.stopSpeaking() else vm.speakText(helpText)
                    speaking = !speaking
                },
                onPractice = { speaking = false; tryAgain() },
                onExit = earlyExit,
            )
        "C35" ->
            // Top of the help ladder: the buddy speaks the explanation aloud.
            C35Demonstrate(
                heading = "Demonstrate / step 1 of 2",
                title = "Watch how Buddy does it",
                caption = "Then it's your turn with a fresh question.",
                explanation = helpText,
                onSpeak = { vm.speakText(helpText) },
                onPractice = tryAgain,
                onExit = earlyExit,
            )
        "C15" ->
            C15TryIndependent(
                question = ui.prompt,
                answer = answer,
                onAnswerChange = { answer = it },
                onSubmit = submit,
                onBreak = { vm.startBreak() },
                onExit = earlyExit,
                listening = ui.listening,
                onVoiceAnswer = requestMic,
            )
        "C16" -> {
            // Splits on single spaces and drops blank pieces, so double spaces add no empty word
            // tiles.
            val words =
                ui.prompt
                    .split(" ").filter { it.isNotBlank() }
            C16ReadTogether(
                title = "$title · reading",
                question = "A tiny beginning",
                words = words,
                activeWord = lastWord,
                listening = ui.listening,
                answer = answer,
                onWord = {
                    lastWord = it
                    vm.speakText(it)
                },
                onReplay = {
                    lastWord = null
                    vm.repeatPrompt()
                },
                onMic = requestMic,
                onAnswerChange = { answer = it },
                onSubmit = submit,
                onExit = earlyExit,
            )
        }
        "C17" -> {
            val extracted: List<String> = emptyList()
            // onConfirm sets writtenWork before submitting, so a HELP reply from the engine leads
            // to C18 instead of a help-level screen. Leaving pops straight back to C11.
            C17ConfirmHandwriting(
                question = ui.prompt,
                preview = preview,
                prompt = "What answer did you write?",
                extractedLines = extracted,
                typedFallback = answer,
                onPickLine = { answer = it },
                onFallbackChange = { answer = it },
                onConfirm = {
                    c.flow.writtenWork = true
                    submit()
                },
                onScanAgain = scanAgain,
                onExit = { c.nav.popBackStack("C11", false) },
            )
        }
        "C18" -> {
            // The word bank holds only the current prompt; hearing it again also calls tryAgain,
            // which clears writtenWork.
            C18PracticeFeedback(
                title = "You showed your working",
                question = helpText.ifBlank { "Now check one step again." },
                wordBank = listOf(ui.prompt),
                feedback = null,
                onTryAgain = tryAgain,
                onHearAgain = {
                    vm.repeatPrompt()
                    tryAgain()
                },
                onExit = earlyExit,
            )
        }
        "C19" ->
            C19Break(
                mascot = child.mascot,
                onContinue = { vm.resumeFromBreak() },
                onStopForToday = { vm.endEarly() },
                onStretch = { vm.resumeFromBreak() },
            )
        "C20" -> {
            // Days from today to the first recall date from the planner. For example, a first due
            // date three days ahead gives "in 3 days".
            val days =
                ChronoUnit.DAYS.between(
                    LocalDate.now(),
                    RecallPlanner.dueDates(LocalDate.now()).first(),
                )
            // Keep going clears the written-work flag, resets the stack to the child's home, then
            // opens C04.
            C20SessionComplete(
                mascot = child.mascot,
                title = "You kept exploring!",
                summary = "You tried, asked for help when you needed it, and kept going.",
                firstWin = "A new star for your effort",
                secondWin = "Your grown-up can see what you practised today.",
                badge = "Your next recall: in $days days",
                onKeepGoing = {
                    c.flow.writtenWork = false
                    c.reset(c.childHome())
                    c.go("C04")
                },
            )
        }
    }
}
