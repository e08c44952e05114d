/*
 * Runs one tutoring session for a single homework and draws it. The screen gets a view model keyed
 * by homework id, calls `init` on it once, asks for the microphone and then reads the controller's
 * state flow. Effects keyed on parts of that state handle the work around the session: rewards and
 * verdict reactions per turn, cheers, hint-cost toasts, an idle display, a server heartbeat and a
 * 1 Hz session clock. The heartbeat and the clock both depend on a resumed flag that a lifecycle
 * observer keeps up to date. The layout then shows the question stage, hints, the answer input and
 * the voice panel from that same state. Taps go to the controller, or to the view model for hints,
 * mute and volume. Smaller helpers draw the top bar and the mic button, register a debug-build
 * broadcast receiver and find a readable WAV file.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.BuildConfig
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.kirti.Job79Rules
import com.ralmeza.studybuddy.kirti.Job80Rules
import com.ralmeza.studybuddy.kirti.KAwardBrief
import com.ralmeza.studybuddy.kirti.KRewardsOffer
import com.ralmeza.studybuddy.kirti.KirtiPhase
import com.ralmeza.studybuddy.kirti.KirtiRewardsJson
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.MathsObjectsRepo
import com.ralmeza.studybuddy.kirti.MathsScenes
import com.ralmeza.studybuddy.kirti.RewardsFormat
import com.ralmeza.studybuddy.kirti.RewardsStore
import com.ralmeza.studybuddy.kirti.voice.AudioFx
import com.ralmeza.studybuddy.kirti.voice.VoskModelState
import com.ralmeza.studybuddy.kirti.voice.VoskModels
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Eyebrow
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.Space
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import android.content.Intent
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import com.ralmeza.studybuddy.ui.design.clickableCard
import java.io.File

/**
 * Time between heartbeat calls: while `beating` stays true, one beat goes out every 30 seconds.
 */
private const val HEARTBEAT_MS = 30_000L

/**
 * Entry point for a session. Nothing below the controller check is drawn until `model.init` has
 * produced a controller.
 */
@Composable
fun KirtiSessionScreen(homeworkId: String, nav: NavHostController) {
    val ctx = LocalContext.current
    // The key includes the homework id, so each homework gets its own view model instance in the
    // same store owner instead of reusing another homework's state.
    val model: KirtiSessionViewModel = viewModel(key = "kirti-session-$homeworkId")
    val scope = rememberCoroutineScope()
    // Set the first time the automatic prompt runs, so it is not shown again while this
    // composition lives. It is kept with `remember`, not saved state.
    var askedMic by remember { mutableStateOf(false) }
    var micNote by remember { mutableStateOf(false) }
    var typed by remember { mutableStateOf("") }
    // True only while a permission request started by the mic button is open. A refusal then shows
    // the mic note, but a refusal of the automatic prompt does not.
    var micTapped by remember { mutableStateOf(false) }

    fun granted(c: Context): Boolean =
        ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // Written on every recomposition, so a grant changed outside the launcher is picked up the
    // next time the screen recomposes.
    model.micGranted = granted(ctx)
    // Keyed on the homework id, so `init` runs once per id for this composition. The stored `true`
    // is never read; the block exists only for its side effect.
    remember(homeworkId) {
        model.init(homeworkId)
        true
    }
    val micLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()) { ok ->
        model.micGranted = ok
        if (!ok && micTapped) micNote = true
        micTapped = false
    }

    // Enter the session and ask for the microphone once.
    LaunchedEffect(homeworkId) {
        // Refreshes the offline voice model state first, so the breadcrumb names the model state
        // found when the session opens.
        val voice = VoskModels.refresh(ctx)
        CrashLog.crumb("kirti",
            "session open $homeworkId: mic=${if (granted(ctx)) "granted" else "not granted"}, " +
                "model=${voice.javaClass.simpleName}, " +
                "alwaysListen=${KirtiServices.alwaysListen}, ${AudioFx.summary()}")
        // Prompts only when listening is enabled, the permission is missing and no prompt has been
        // shown yet. If the permission is already granted, nothing is shown.
        if (KirtiServices.listenEnabled && !granted(ctx) && !askedMic) {
            askedMic = true
            micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    DebugReceiver(model)

    // An early return from the composable. The effects above stay registered while the controller
    // is null, but no layout is emitted.
    val controller = model.controller ?: return
    val state by controller.state.collectAsState()
    val teacher = model.teacher

    // Keyed on the flag, so it navigates to the result route once, when `fixupDone` turns true.
    LaunchedEffect(state.fixupDone) {
        if (state.fixupDone) kirtiStep(nav, KirtiRules.Routes.result(homeworkId))
    }

    // If the offline model becomes ready while in touch mode, switch to voice.
    val readyNow = VoskModels.state.collectAsState().value is VoskModelState.Ready
    // Runs each time the model's readiness flips. It calls `micTap` only when the model became
    // ready while the session sits in TOUCH, the mic is granted and listening is on.
    LaunchedEffect(readyNow) {
        if (readyNow && state.phase == KirtiPhase.TOUCH && model.micGranted && KirtiServices.listenEnabled) {
            CrashLog.crumb("voice", "Vosk model ready mid-session: switching touch -> voice")
            controller.micTap()
        }
    }

    // Progress label for the top bar, written only when it changes.
    var header by remember { mutableStateOf<String?>(null) }
    val progress = KirtiRules.progressLabel(state.turn)
    // A turn whose progress label is null keeps the previous label instead of blanking the title.
    // The title is also not rewritten when the label is unchanged.
    if (progress != null && progress != header) header = progress

    // Buddy reaction to a verdict, cleared after a few seconds.
    var reactKey by remember { mutableStateOf(0) }
    var reaction by remember { mutableStateOf<BuddyMood?>(null) }
    // Gain toast shown next to the rewards row.
    var gainText by remember { mutableStateOf<String?>(null) }
    var gainKey by remember { mutableStateOf(0) }
    // Newly unlocked awards for the unlock dialog.
    var newAwards by remember { mutableStateOf(emptyList<KAwardBrief>()) }
    // The rewards offer carried by the current turn.
    var rewardsOffer by remember { mutableStateOf<KRewardsOffer?>(null) }
    // Restarts for every new turn and cancels any unfinished reaction delay from the last one. The
    // offer is applied before the verdict check, so a turn that carries both an offer and a
    // verdict ends up with no offer card.
    LaunchedEffect(state.turn) {
        val offer = KirtiRewardsJson.offer(state.turn)
        if (offer != null) rewardsOffer = offer
        // A turn with a verdict clears the offer card.
        if (state.turn?.verdict != null) rewardsOffer = null
        // Rewards in a turn are applied to the store for the current child, if one is known. They
        // also feed the gain toast and the unlock dialog.
        val rewards = KirtiRewardsJson.rewards(state.turn)
        if (rewards != null) {
            model.childId?.let { RewardsStore.applyTurn(it, rewards) }
            RewardsFormat.gainText(rewards)?.let {
                gainText = it
                // Incrementing the key lets the toast fire again even when the text matches the
                // last gain.
                gainKey++
            }
            if (rewards.newAwards.isNotEmpty()) newAwards = rewards.newAwards
        }
        // "correct" gets no reaction here. Any other verdict shows a mood for `REACTION_MS` and
        // then clears. A turn with no verdict clears the reaction at once.
        val prodVerdict = state.turn?.verdict?.takeIf { it != "correct" }
        reaction = if (prodVerdict != null) moodFor(prodVerdict) else null
        if (prodVerdict != null) {
            // The key bump tells the face views that this is a fresh reaction, even when the mood
            // is the same as last time.
            reactKey++
            delay(BuddyMoods.REACTION_MS)
            reaction = null
        }
    }
    val appVm = rememberAppViewModel()
    val family = appVm?.state?.collectAsState()?.value
    // The `!= false` test keeps sounds on when the family state, the child or its accessibility
    // settings are missing. Only an explicit false mutes them.
    val soundsOn = family?.children?.find { it.id == model.childId }
        ?.accessibility?.celebrationSounds != false
    // Cheer overlay (and optional sound) once per new cheer counted by the engine.
    var cheerKey by remember { mutableStateOf(model.cheersSeen) }
    var cheering by remember { mutableStateOf(false) }
    LaunchedEffect(state.cheers) {
        // Counts at or below those already seen are ignored, which also covers the first run after
        // a recomposition.
        if (state.cheers <= model.cheersSeen) return@LaunchedEffect
        model.cheersSeen = state.cheers
        cheerKey = state.cheers
        cheering = true
        CrashLog.crumb("kirti", "cheer #${state.cheers} (sound=$soundsOn)")
        if (soundsOn) playHurray(ctx)
        delay(CHEER_MS)
        cheering = false
    }

    // Hint cost toast: reuses the gain toast; hintCostKey re-fires it for every hint.
    val hintCostCounter = model.hintCostKey
    LaunchedEffect(hintCostCounter) {
        if (model.hintCostKey > 0) {
            gainText = model.hintCost
            gainKey++
        }
    }

    var showHintConfirm by remember { mutableStateOf(false) }
    // `now - lastActive` is passed to `BuddyMoods.pick` as the idle time, so the mood can change
    // after a stretch without any activity.
    var lastActive by remember { mutableStateOf(System.currentTimeMillis()) }
    var now by remember { mutableStateOf(System.currentTimeMillis()) }

    // Any phase, heard text or caption change counts as activity for the idle display.
    LaunchedEffect(state.phase, state.heard, state.caption) {
        lastActive = System.currentTimeMillis()
        now = lastActive
    }

    // Refresh the idle display every 5 seconds.
    LaunchedEffect(Unit) {
        // Runs for as long as the screen is composed and is cancelled when it leaves.
        while (true) { delay(5_000); now = System.currentTimeMillis() }
    }

    // Foreground flag, updated by a lifecycle observer.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the current lifecycle state. The observer reevaluates it on every lifecycle
    // event, not just on resume and pause.
    var resumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, _ ->
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(obs)
        // Removing the observer on dispose stops the lifecycle from holding this composition's
        // state after the screen is gone.
        onDispose { lifecycle.removeObserver(obs) }
    }
    // Server heartbeat while the screen is foreground and the session is not
    // stopped; the beat reports whether the child is active (not paused).
    val paused = state.phase == KirtiPhase.PAUSED
    // Beats need the foreground, a known child and a phase other than ERROR or ASK_SHEET. A pause
    // does not stop the beats; it changes what they report.
    val beating = resumed && model.childId != null &&
        state.phase !in setOf(KirtiPhase.ERROR, KirtiPhase.ASK_SHEET)
    // Remembers whether the previous run was paused, so leaving a pause can send an extra inactive
    // beat. Example: paused goes from true to false while beating, so `beat(false)` is sent and
    // then, straight away, the loop's `beat(true)`.
    var wasPaused by remember { mutableStateOf(false) }
    LaunchedEffect(beating, paused) {
        if (beating && !paused && wasPaused) model.beat(homeworkId, false)
        wasPaused = paused
        // A change in either key cancels the pending delay, so a pause or resume is reported at
        // once instead of up to 30 s later.
        while (beating) {
            model.beat(homeworkId, !paused)
            delay(HEARTBEAT_MS)
        }
    }

    // Live values read by the 1Hz clock tick without restarting it.
    val waiting by rememberUpdatedState(
        state.phase == KirtiPhase.LISTENING || state.phase == KirtiPhase.TOUCH
    )
    // Auto-pause is allowed only outside the sheet, fix-up offer, error, loading and
    // already-paused phases.
    val canAutoPause by rememberUpdatedState(
        state.phase !in setOf(KirtiPhase.ASK_SHEET, KirtiPhase.FIXUP_OFFER, KirtiPhase.ERROR,
            KirtiPhase.LOADING, KirtiPhase.PAUSED)
    )
    // While `notWorking` is true, the clock loop skips elapsed time instead of counting it.
    val notWorking by rememberUpdatedState(
        state.phase in setOf(KirtiPhase.ASK_SHEET, KirtiPhase.ERROR, KirtiPhase.LOADING)
    )

    // A new turn or heard text counts as input for the clock.
    LaunchedEffect(state.turn, state.heard) {
        // Each new turn or heard text counts as input, which the loop below uses to decide when
        // the child has gone idle.
        model.clock.input(System.currentTimeMillis())
    }
    // Mirror the pause phase into the clock.
    LaunchedEffect(paused) {
        val t = System.currentTimeMillis()
        // The clock is resumed only if it is paused. The first run, with no pause, leaves an
        // unpaused clock as it is.
        if (paused) model.clock.pause(t)
        else if (model.clock.paused) model.clock.resume(t)
        model.timerPaused = model.clock.paused
        // Leaving the pause clears the auto-pause flag, so a later manual pause is not shown as
        // automatic.
        if (!paused) model.autoPaused = false
    }
    // 1Hz clock tick while foreground; time outside work phases or in the
    // background is skipped. A minute without activity pauses the session.
    LaunchedEffect(resumed) {
        // Skipping on each start keeps the time spent before this effect ran, for example in the
        // background, out of the session time.
        model.clock.skip(System.currentTimeMillis())
        while (true) {
            val t = System.currentTimeMillis()
            if (resumed && !notWorking) {
                // `tick` returns true when it decides the idle limit has passed. The second
                // argument allows that only while the phase is waiting for an answer and
                // auto-pause is allowed.
                if (model.clock.tick(t, waiting && canAutoPause)) {
                    CrashLog.crumb("kirti", "auto-pause: no activity for a minute")
                    model.autoPaused = true
                    controller.pause()
                }
            } else {
                model.clock.skip(t)
            }
            // The values are copied into the view model on every pass, so the timer chip redraws
            // once a second.
            model.timerSec = model.clock.seconds()
            model.timerPaused = model.clock.paused
            // When not resumed, one pass skips the elapsed time and the loop ends. The effect
            // starts again when `resumed` becomes true.
            if (!resumed) break
            delay(1_000)
        }
    }
    // The service object is created once per composition, not on each recomposition.
    val api = remember { KirtiServices.api(ctx) }
    // Zoomed question picture.
    var zoomBitmap by remember { mutableStateOf<Bitmap?>(null) }
    zoomBitmap?.let { zoom ->
        ZoomDialog(zoom) { zoomBitmap = null }
    }
    // The dialog for turn awards takes priority. Awards from the heartbeat are shown only after it
    // is dismissed, so the two dialogs never stack.
    AwardUnlockDialog(newAwards) { newAwards = emptyList() }
    // Awards unlocked by the heartbeat, shown once the turn awards are dismissed.
    if (newAwards.isEmpty()) {
        AwardUnlockDialog(model.heartbeatAwards) { model.heartbeatAwards = emptyList() }
    }

    // Passed to the voice panel. It is false for the pre-session, offer, error and loading phases.
    val inSession = state.phase !in setOf(KirtiPhase.ASK_SHEET, KirtiPhase.FIXUP_OFFER,
        KirtiPhase.ERROR, KirtiPhase.LOADING)

    // Any touch counts as clock input; the initial pass observes without consuming.
    Box(
        Modifier.fillMaxSize().pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    awaitPointerEvent(PointerEventPass.Initial)
                    model.clock.input(System.currentTimeMillis())
                    model.timerPaused = model.clock.paused
                }
            }
        },
    ) {
    // Shared by the paused overlay and the voice panel. It clears the auto-pause flag right away
    // instead of waiting for the pause effect.
    fun goOn() {
        controller.resume()
        model.autoPaused = false
    }
    // Passed to the voice panel. It is true only when the question has text and the session is
    // neither busy, paused, in error nor streaming.
    val showGating = !state.turn?.questionText.isNullOrBlank() &&
        state.phase !in setOf(KirtiPhase.THINKING, KirtiPhase.LOADING, KirtiPhase.PAUSED, KirtiPhase.ERROR) &&
        !state.streaming
    Column(Modifier.fillMaxSize().background(BrandTokens.canvas).statusBarsPadding()) {
    Box(Modifier.weight(1f).fillMaxWidth()) {
        Column(Modifier.fillMaxSize()) {
        SessionTopBar(
            header ?: if (state.mode == "fixup") "Fix-up round" else "Getting ready",
            state.turn?.questionIndex,
            state.turn?.total ?: 0,
            actions = { TimerChip(model.timerSec, model.timerPaused) },
            footer = { SessionRewardsRow(model.childId, gainText, gainKey) },
        )
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.L, vertical = Space.S),
            verticalArrangement = Arrangement.spacedBy(Space.M),
        ) {
            if (state.mode == "fixup") Eyebrow("Only the tricky ones")
            val thinking = state.phase == KirtiPhase.THINKING || state.phase == KirtiPhase.LOADING
            // The open question, if it has a picture or text to show.
            val turn = state.turn?.takeIf {
                !it.done && (!it.imageUrl.isNullOrBlank() || !it.questionText.isNullOrBlank())
            }
            val questionBitmap = if (turn != null) {
                rememberQuestionBitmap(api, homeworkId, turn.questionId, turn.imageUrl)
            } else null
            val questionId = turn?.questionId
            // A scene on the turn takes precedence over the stored question's scene. The plan is
            // recomputed only when the question id, the turn's scene or the questions map changes.
            val scenePlan = remember(questionId, state.turn?.scene, model.questions) {
                val scene = KirtiRewardsJson.scene(turn?.scene)
                    ?: questionId?.let { id -> model.questions[id]?.scene?.let { KirtiRewardsJson.scene(it) } }
                MathsScenes.plan(scene, MathsObjectsRepo.objects)
            }
            // Keyed on the question id, so a scene opened for one question is closed when the next
            // question arrives.
            var showScene by remember(questionId) { mutableStateOf(false) }
            val region = turn?.region ?: questionId?.let { model.questions[it]?.region }
            // The page is looked up only for an open turn, using the turn's region or, failing
            // that, the stored question's region.
            val pageIndex = if (turn != null) Job79Rules.pageFor(region, model.pages) else null
            val pageId = pageIndex?.let { model.pages.getOrNull(it)?.id }
            val pageBitmap = rememberPageBitmap(homeworkId, pageId)
            val hasPicture = pageBitmap != null || questionBitmap != null
            // A cheer forces HAPPY over any verdict reaction. Otherwise the mood comes from the
            // phase, the reaction, the idle time, whether there is a picture and whether an award
            // dialog is pending.
            val mood = BuddyMoods.pick(
                state.phase,
                if (cheering) BuddyMood.HAPPY else reaction,
                now - lastActive,
                hasPicture,
                newAwards.isNotEmpty() || model.heartbeatAwards.isNotEmpty(),
            )
            // The label falls back in order: the progress label, then "Question N" from
            // `questionN`, then "This question".
            val label = turn?.let { t ->
                KirtiRules.progressLabel(t) ?: t.questionN?.let { "Question $it" }
            } ?: "This question"
            val thumb = rememberThumb(questionBitmap, pageBitmap, region)
            val expanded = model.questionExpanded && hasPicture
            // The stage is chosen in this order: an open scene, then the expanded page, then the
            // expanded question picture, then a large face when there is no turn. An open turn
            // that is not expanded draws nothing here and shows the small face in the row below.
            if (showScene && scenePlan != null) {
                TvFrame(Modifier.fillMaxWidth(), 190.dp) {
                    MathsScene(scenePlan) { showScene = false }
                }
            } else if (expanded && pageBitmap != null) {
                PageTvStage(pageBitmap, region, mood, reactKey, label, 64.dp, 180.dp)
            } else if (expanded && questionBitmap != null) {
                BuddyTvStage(questionBitmap, mood, reactKey, label, 64.dp, 130.dp) { zoomBitmap = it }
            } else if (turn == null) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    BuddyFace(mood, reactKey, 140.dp)
                }
            }
            if (turn != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.S),
                ) {
                    // The small face appears only when no large stage above already holds the
                    // face.
                    if (!expanded && (!showScene || scenePlan == null)) {
                        BuddyFace(mood, reactKey, 72.dp)
                    }
                    CompactQuestionCard(
                        label,
                        turn.questionText,
                        thumb,
                        expanded,
                        hasPicture,
                        {
                            // With a picture, a tap toggles the expanded stage. Without one, a tap
                            // zooms the thumbnail if there is one.
                            if (hasPicture) model.questionExpanded = !model.questionExpanded
                            else if (thumb != null) zoomBitmap = thumb
                        },
                        Modifier.weight(1f),
                    )
                }
            }
            val questionText = turn?.questionText?.takeIf { it.isNotBlank() }
            val buddyLine = remember(state.caption, questionText) {
                Job80Rules.buddyLine(state.caption, questionText)
            }
            BuddyBubble(teacher, buddyLine)
            rewardsOffer?.let { offer ->
                RewardsOfferCard(offer)
            }
            // Hint button for an open question that expects an answer.
            val hintTurn = turn?.takeIf {
                it.expectsAnswer && it.questionId != null && it.questionIndex != null &&
                    it.stage != "write" && it.stage != "skipped_offer"
            }
            if (hintTurn != null && !thinking && state.phase != KirtiPhase.PAUSED) {
                HintButton(
                    model.hintsUsed[hintTurn.questionId] ?: 0,
                    model.hintMax,
                    model.hintBusy,
                ) {
                    // The first hint for a question is requested directly. Later ones ask for
                    // confirmation first. Example: `hintsUsed` 0 requests at once; `hintsUsed` 1
                    // opens the dialog.
                    if ((model.hintsUsed[hintTurn.questionId] ?: 0) > 0) {
                        showHintConfirm = true
                    } else {
                        model.requestHint(homeworkId, hintTurn)
                        if (scenePlan != null) showScene = true
                    }
                }
            }
            if (showHintConfirm) {
                HintConfirmDialog(
                    {
                        showHintConfirm = false
                        // Uses `hintTurn` as it is when the dialog is confirmed. If no hint turn
                        // is open by then, no hint is requested, though the scene can still open.
                        hintTurn?.let { model.requestHint(homeworkId, it) }
                        if (scenePlan != null) showScene = true
                    },
                    { showHintConfirm = false },
                )
            }
            // The stored hint is shown only if it belongs to the current question id and has text.
            // A hint left over from an earlier question stays hidden.
            model.hint?.takeIf { it.first == questionId && it.second.text.isNotBlank() }?.let { (_, hint) ->
                HintCard(hint.level, hint.text)
            }
            model.hintNote?.let { note ->
                Text(
                    note,
                    Modifier.testTag("kirti-hint-note"),
                    color = BrandTokens.ink,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            val stage = state.turn?.stage
            // The stage buttons below are hidden in these phases, so they cannot be pressed while
            // the engine is working, paused or in error.
            val busy = state.phase in setOf(KirtiPhase.THINKING, KirtiPhase.LOADING, KirtiPhase.PAUSED, KirtiPhase.ERROR)
            if (stage == "write" && !busy) {
                PrimaryButton("I wrote it \u00b7 Next question \u279c", Modifier.testTag("kirti-next")) {
                    // The controller call runs in the screen's coroutine scope. It is passed the
                    // turn that was current when the button was drawn.
                    scope.launch { controller.wroteIt(state.turn) }
                }
            }
            // Offer to go back to the skipped questions.
            if (stage == "skipped_offer" && !busy) {
                Row(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
                    PrimaryButton("Yes, let's do them", Modifier.weight(1f).testTag("kirti-skipped-yes")) {
                        scope.launch { controller.skippedReply(state.turn, true) }
                    }
                    SecondaryButton("No, I'm done", Modifier.weight(1f).testTag("kirti-skipped-no")) {
                        scope.launch { controller.skippedReply(state.turn, false) }
                    }
                }
            }
            if (state.heard.isNotBlank()) {
                Text(
                    "You said: \u201C${state.heard}\u201D",
                    Modifier.testTag("kirti-heard"),
                    color = BrandTokens.ink,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // The reassurance line appears only while the engine reports a quiet stretch and is
            // still listening.
            if (state.quietHint && state.phase == KirtiPhase.LISTENING) {
                Text("I'm still listening. Take your time!", color = BrandTokens.ink)
            }
            if (KirtiServices.listenEnabled) {
                VoiceEngineRow(child = true)
            }
            // Shown after the microphone permission was refused from the mic button.
            if (micNote) {
                Pastel(BrandTokens.peach) {
                    Text(
                        "$teacher can listen if you allow the microphone. Tap to speak still works.",
                        color = BrandTokens.ink,
                    )
                    SecondaryButton("OK") { micNote = false }
                }
            }
            state.notice?.let { Text(it, color = BrandTokens.ink, style = MaterialTheme.typography.bodyMedium) }
        }
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Space.L, vertical = Space.XS),
            verticalArrangement = Arrangement.spacedBy(Space.XS),
        ) {
            // The bottom action area depends on the phase. Loading and paused show nothing here,
            // since the paused overlay takes over.
            when (state.phase) {
                // If the error is a reached limit, the recharge card offers a recharge request and
                // a way back. Other errors show the message with a retry.
                KirtiPhase.ERROR -> if (state.limitReached) {
                    KirtiRechargeCard(
                        teacher,
                        { model.askRecharge() },
                        { nav.popBackStack() },
                        model.rechargeSent,
                    )
                } else ErrorCard(state.error ?: "Something went wrong.") {
                    scope.launch { controller.retry() }
                }
                KirtiPhase.ASK_SHEET -> {
                    PrimaryButton("Photograph my sheet", Modifier.testTag("kirti-to-sheet")) {
                        kirtiStep(nav, KirtiRules.Routes.sheet(homeworkId))
                    }
                }
                KirtiPhase.FIXUP_OFFER -> Row(horizontalArrangement = Arrangement.spacedBy(Space.S)) {
                    PrimaryButton("Yes, let's fix them", Modifier.weight(1f)) { scope.launch { controller.acceptFixup() } }
                    SecondaryButton("Not now", Modifier.weight(1f)) { scope.launch { controller.decline() } }
                }
                KirtiPhase.LOADING, KirtiPhase.PAUSED -> Unit
                else -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Space.S),
                    ) {
                        MicButton(state.phase) {
                            // The permission is checked again at tap time. Without it, the tap
                            // starts a request marked as coming from the button instead of calling
                            // `micTap`.
                            if (!granted(ctx)) {
                                micTapped = true
                                micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            } else controller.micTap()
                        }
                        OutlinedTextField(
                            value = typed,
                            onValueChange = { typed = it; model.onTyping() },
                            modifier = Modifier.weight(1f).testTag("kirti-type"),
                            label = { Text("Type your answer") },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(onSend = {
                                scope.launch { controller.sendTyped(typed); typed = "" }
                            }),
                            singleLine = true,
                        )
                        SecondaryButton("Send", Modifier.width(84.dp).testTag("kirti-send"), true) {
                            scope.launch { controller.sendTyped(typed); typed = "" }
                        }
                    }
                    // A turn that does not expect an answer waits for the child to go on.
                    val readyTurn = state.turn
                    if (readyTurn != null && !readyTurn.expectsAnswer) {
                        SecondaryButton("I'm ready!") {
                            scope.launch { controller.finish() }
                        }
                    }
                }
            }
        }
        }
        // Drawn after the column in the same Box, so the cheer and paused overlays sit on top of
        // the session content.
        if (cheering) {
            CheerOverlay(cheerKey, Modifier.align(Alignment.TopCenter))
        }
        if (state.phase == KirtiPhase.PAUSED) {
            PausedOverlay(model.autoPaused) { goOn() }
        }
    }
        // Voice panel; a preview state from the composition local takes precedence.
        val vp = LocalVoicePanelPreview.current
            ?: Job80Rules.panel(
                state.phase,
                model.muted,
                model.volume,
                state.level,
                showGating,
                inSession,
                teacher,
                state.turn?.stage,
            )
        // The callbacks map in order to repeat, pause, resume (through `goOn`), mute and volume.
        VoicePanel(
            vp,
            { controller.repeatQuestion() },
            { controller.pause() },
            { goOn() },
            { model.setMute(it) },
            { model.changeVolume(it) },
        )
    }
    }
}

// Top bar of the Kirti session screen: a title pill, an optional progress bar,
// and two slots for extra content.
@Composable
private fun SessionTopBar(
    title: String,
    step: Int?,
    total: Int,
    actions: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
) {
    // The title pill is a polite live region, so accessibility services announce each new title
    // without interrupting other speech.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = Space.L, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(Space.XS),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.S),
        ) {
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .background(BrandTokens.action)
                    .padding(horizontal = Space.M, vertical = 6.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            ) {
                Text(
                    title,
                    modifier = Modifier.testTag("kirti-progress"),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
            actions()
        }
        // Filled fraction = (step + 1) capped at total, divided by total. Example: step 2 of 5
        // gives 3/5 = 0.6; step 7 of 5 caps at 5/5 = 1.0. The `total > 0` check prevents division
        // by zero.
        if (step != null && total > 0) {
            LinearProgressIndicator(
                progress = { ((step + 1).coerceAtMost(total)).toFloat() / total },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp)),
                color = BrandTokens.action,
                trackColor = BrandTokens.lilac,
            )
        }
        footer()
    }
}


/**
 * A round mic button whose colour, icon tint and spoken description follow whether the phase is
 * LISTENING.
 */
@Composable
private fun MicButton(phase: KirtiPhase, onClick: () -> Unit) {
    val listening = phase == KirtiPhase.LISTENING
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(if (listening) BrandTokens.action else BrandTokens.lilac)
            .clickableCard(onClick)
            .semantics {
                contentDescription = if (listening) "Listening — tap to stop" else "Tap to talk"
                role = Role.Button
            }
            .testTag("kirti-mic"),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "🎤",
            color = if (listening) Color.White else BrandTokens.ink,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
}

/** Debug-only hands-free drive via the `DEBUG_SAY` broadcast. */
@Composable
private fun DebugReceiver(model: KirtiSessionViewModel) {
    // In non-debug builds this returns before the effect, so no receiver is ever registered.
    if (!BuildConfig.DEBUG) return
    val context = LocalContext.current
    // Keyed on the model, so a new view model gets its own receiver. The object built from the
    // effect scope, the context and the receiver is the effect's dispose result.
    DisposableEffect(model) {
        // Broadcasts carry "text", "mic" or "wav" extras; see KirtiDebugReceiver.
        val receiver = KirtiDebugReceiver(model)
        // Registered as exported, so broadcasts sent from outside the app, such as from a shell,
        // reach it.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(KirtiSessionViewModel.ACTION_DEBUG_SAY),
            ContextCompat.RECEIVER_EXPORTED,
        )
        KirtiDebugReceiverDisposable(this, context, receiver)
    }
}

/** Resolves a WAV path the device can read: the path as given first, then a file
 *  of the same name in the external-files dir. */
internal fun resolveWav(context: Context, path: String): File {
    // The path is tried as given first. If that is not readable, a file with the same name in the
    // app's external-files directory is tried.
    val primary = File(path)
    if (primary.canRead()) return primary
    // `getExternalFilesDir` can return null, for example when external storage is unavailable. In
    // that case only the primary path is tried.
    val ext = context.getExternalFilesDir(null)?.let { File(it, primary.name) }
    if (ext != null && ext.canRead()) return ext
    // Throws `IllegalStateException` naming both the original path and the fallback location. The
    // fallback shows as null when there was no external directory.
    error("cannot read $path (grant storage or push to ${ext?.absolutePath})")
}
