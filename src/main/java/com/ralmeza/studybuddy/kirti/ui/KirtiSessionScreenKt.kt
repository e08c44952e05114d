/*
 * Helpers behind the Kirti session screen: thin readers and writers over Compose `MutableState`, a
 * live `RECORD_AUDIO` check, and the handlers the screen's controls call. Several handlers first
 * move a listening controller back to typing, then launch a suspend coach call in the caller's
 * `CoroutineScope` without waiting for it. The mic flow shares a pending flag with the permission
 * result. `onMicTapped` sets the flag before requesting permission, and `onMicPermissionResult`
 * reads it to choose between forwarding the tap and falling back to typing, then clears it. Hint
 * requests can pass through a one-time confirmation, tracked by `model.hintConfirmed`, before
 * `askHint` reaches the view model.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.kirti.Job79Rules
import com.ralmeza.studybuddy.kirti.KAwardBrief
import com.ralmeza.studybuddy.kirti.KRewardsOffer
import com.ralmeza.studybuddy.kirti.KTurn
import com.ralmeza.studybuddy.kirti.KirtiPhase
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.KirtiSessionController
import com.ralmeza.studybuddy.kirti.ScenePlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top-level helpers for the session screen: small state readers and writers,
// the mic permission check, and the callbacks wired to the session controls.

private fun micDialogShown(state: MutableState<Boolean>) = state.value

private fun setMicDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun autoPauseFlag(state: MutableState<Boolean>) = state.value

private fun setAutoPauseFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun draftText(state: MutableState<String>) = state.value

private fun micButtonPending(state: MutableState<Boolean>) = state.value

private fun setMicButtonPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Live mic grant check. */
private fun hasMicPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

/** Shared permission-result tail for the session-start flow AND the mic-button flow. */
private fun onMicPermissionResult(
    model: KirtiSessionViewModel,
    micButtonPending: MutableState<Boolean>,
    autoPaused: MutableState<Boolean>,
    granted: Boolean,
) {
    val trigger = if (micButtonPending.value) "mic button" else "session start"
    CrashLog.crumb("kirti", "mic permission ${if (granted) "granted" else "denied"} (from $trigger)")
    model.micGranted = granted
    // A denial sets auto-pause in both flows, so the session stays paused until the user acts. A
    // grant leaves the pause state unchanged.
    if (!granted) autoPaused.value = true
    // `controller` may be null, and the safe call makes either branch a no-op until one exists.
    if (micButtonPending.value) {
        // The user just asked to talk: hand the tap on to the controller.
        model.controller?.micTap()
    } else if (!granted) {
        // Session-start denial: stay paused on the screen BEHIND the dialog, already in
        // typing mode when the user dismisses.
        model.controller?.typeInstead()
    }
    // Clearing only after both branches have read the flag means a later result with no new mic
    // tap is treated as the session-start flow.
    micButtonPending.value = false
}

private fun hintText(state: MutableState<String>) = state.value

private fun questionStep(state: MutableState<Int>) = state.value

private fun setQuestionStep(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun buddyMood(state: MutableState<BuddyMood>) = state.value

private fun sceneLabel(state: MutableState<String>) = state.value

private fun sessionCount(state: MutableState<Int>) = state.value

private fun setSessionCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun awardBriefs(state: MutableState<List<KAwardBrief>>) = state.value

private fun rewardsOffer(state: MutableState<KRewardsOffer>) = state.value

private fun retryCount(state: MutableState<Int>) = state.value

private fun setRetryCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun showRewards(state: MutableState<Boolean>) = state.value

private fun setShowRewards(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showHintConfirm(state: MutableState<Boolean>) = state.value

private fun setShowHintConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun lastInputMillis(state: MutableState<Long>) = state.value

private fun setLastInputMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun lastTickMillis(state: MutableState<Long>) = state.value

private fun setLastTickMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun showExitDialog(state: MutableState<Boolean>) = state.value

private fun setShowExitDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showPermissionRationale(state: MutableState<Boolean>) = state.value

private fun setShowPermissionRationale(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun snapshotBitmap(state: MutableState<Bitmap?>) = state.value

/** Shared "Go on" tail: clears the auto-pause, records input time and resumes the controller. */
private fun goOn(model: KirtiSessionViewModel, controller: KirtiSessionController) {
    // The pause is cleared and this moment is recorded as the latest input before the controller
    // resumes.
    model.autoPaused = false
    model.clock.input(System.currentTimeMillis())
    controller.resume()
}

private fun hintDialogOpen(state: MutableState<Boolean>) = state.value

private fun setHintDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Ask for one hint on the active turn; opens the hint dialog when a scene is active. */
private fun askHint(
    activeTurn: KTurn?,
    model: KirtiSessionViewModel,
    trackRaw: String,
    activeScene: ScenePlan?,
    hintDialogOpen: MutableState<Boolean>,
) {
    // With no active turn there is nothing to hint on, so the call silently does nothing.
    val turn = activeTurn ?: return
    // A turn that reaches this point must carry both a question id and an index; a null in either
    // throws `NullPointerException`.
    val qId = turn.questionId!!
    val qi = turn.questionIndex!!
    // The last boolean tells the model whether a scene is active. The callback opens the hint
    // dialog only in that case, whenever `model.askHint` invokes it.
    model.askHint(trackRaw, qId, qi, activeScene != null) {
        if (activeScene != null) hintDialogOpen.value = true
    }
}

private fun onHintRequested(
    model: KirtiSessionViewModel,
    showHintConfirm: MutableState<Boolean>,
    activeTurn: KTurn?,
    trackRaw: String,
    activeScene: ScenePlan?,
    hintDialogOpen: MutableState<Boolean>,
) {
    // If `Job79Rules` says confirmation is needed, the dialog is shown and no hint is asked yet.
    // The hint then comes from `onHintConfirmed`.
    if (Job79Rules.confirmHint(model.hintConfirmed)) {
        showHintConfirm.value = true  // confirm once
    } else {
        askHint(activeTurn, model, trackRaw, activeScene, hintDialogOpen)
    }
}

private fun onHintConfirmed(
    model: KirtiSessionViewModel,
    showHintConfirm: MutableState<Boolean>,
    activeTurn: KTurn?,
    trackRaw: String,
    activeScene: ScenePlan?,
    hintDialogOpen: MutableState<Boolean>,
) {
    // The dialog is closed first, and the flag is set so that later requests pass `true` to
    // `Job79Rules.confirmHint`.
    showHintConfirm.value = false
    model.hintConfirmed = true  // confirm once
    askHint(activeTurn, model, trackRaw, activeScene, hintDialogOpen)
}

// ============================ callback helpers ============================

private fun onSendTapped(
    controller: KirtiSessionController,
    scope: CoroutineScope,
    state: State<KirtiSessionState>,
) {
    // Leave listening before sending; fire-and-forget.
    if (sessionState(state).phase == KirtiPhase.LISTENING) controller.typeInstead()
    // The sync is launched without being awaited, so the tap handler returns at once.
    scope.launch { syncCoachState(controller) }
}

private fun onVoiceSendTapped(
    controller: KirtiSessionController,
    scope: CoroutineScope,
    state: State<KirtiSessionState>,
) {
    // This uses the same leave-listening-then-launch pattern as `onSendTapped`, but sends the
    // coach reply.
    if (sessionState(state).phase == KirtiPhase.LISTENING) controller.typeInstead()
    scope.launch { sendCoachReply(controller) }
}

private fun onStopTapped(
    controller: KirtiSessionController,
    scope: CoroutineScope,
    state: State<KirtiSessionState>,
) {
    // Stopping during listening first drops back to typing, then ends the coach turn
    // asynchronously.
    if (sessionState(state).phase == KirtiPhase.LISTENING) controller.typeInstead()
    scope.launch { endCoachTurn(controller) }
}

private fun onSubmitTapped(
    scope: CoroutineScope,
    controller: KirtiSessionController,
) {
    // Unlike send and stop, submit does no phase check before launching.
    scope.launch { advanceCoach(controller) }
}

private fun onSheetOpened(
    navController: NavHostController,
    sceneId: String,
) {
    // The sheet route is built from the scene id and handed to `kirtiStep` for navigation.
    kirtiStep(navController, KirtiRules.Routes.sheet(sceneId))
}

private fun onRetryTapped(
    scope: CoroutineScope,
    controller: KirtiSessionController,
) {
    // Retry launches a coach restart in the screen's scope without waiting for it.
    scope.launch { restartCoach(controller) }
}

private fun onSkipTapped(
    scope: CoroutineScope,
    controller: KirtiSessionController,
) {
    // Skip launches a coach pause, not an advance.
    scope.launch { pauseCoach(controller) }
}

private fun onMicTapped(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    controller: KirtiSessionController,
    context: Context,
    micButtonPending: MutableState<Boolean>,
    state: State<KirtiSessionState>,
) {
    // The grant is checked live on each tap, so a permission revoked in settings is noticed here.
    if (!hasMicPermission(context)) {
        // Without a listening service, fall back to the typing box.
        if (KirtiServices.listenEnabled) {
            // The pending flag must be set before the launch so that `onMicPermissionResult`
            // treats the answer as coming from the mic button.
            setMicButtonPending(micButtonPending, true)
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            // When listening is disabled, no permission is requested; the controller goes straight
            // to typing mode.
            controller.typeInstead()
        }
    } else if (sessionState(state).phase == KirtiPhase.LISTENING) {
        controller.typeInstead()   // tapping while listening -> back to typing
    } else {
        controller.micTap()
    }
}

private fun onTextChanged(
    model: KirtiSessionViewModel,
    inputText: MutableState<String>,
    newText: String,
) {
    // Each keystroke updates the draft and records the input time, so typing counts as activity.
    setInputText(inputText, newText)
    model.clock.input(System.currentTimeMillis())
}

private fun onKeyboardDone(
    scope: CoroutineScope,
    inputText: MutableState<String>,
    controller: KirtiSessionController,
    keyboardScope: KeyboardActionScope,
) {
    // The text is captured before the field is cleared, so the submission uses this snapshot. An
    // empty draft is still submitted.
    val text = draftText(inputText)
    setInputText(inputText, "")
    scope.launch { submitTypedCoachText(controller, text) }
}

private fun onDraftSubmitted(
    controller: KirtiSessionController,
    scope: CoroutineScope,
    inputText: MutableState<String>,
    state: State<KirtiSessionState>,
) {
    val text = draftText(inputText)
    setInputText(inputText, "")
    // Unlike the keyboard path, this path also leaves listening before the text is submitted.
    if (sessionState(state).phase == KirtiPhase.LISTENING) controller.typeInstead()
    scope.launch { submitTypedCoachText(controller, text) }
}

private fun onRepeatTapped(
    scope: CoroutineScope,
    controller: KirtiSessionController,
) {
    // The repeat tap launches `finishCoach` on the controller without awaiting it.
    scope.launch { finishCoach(controller) }
}
