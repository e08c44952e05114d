/*
 * Composes the parent-side screens, each route taking a RouteCtx that supplies the family data,
 * app actions, the nav controller and a shared mutable flow object. Routes hand state to each
 * other through that flow object: returning for P02, setupMode and draft for the child setup
 * steps, and afterGate and resetParentPin for the P10 gate. Sign-in runs P02 then P03 over one
 * EmailLoginViewModel held by P02's back stack entry. Profile deletion runs P20 or the child
 * device screen into P21 over one activity-scoped ChildDeletionViewModel. Most edit screens keep
 * changes in remembered local state and write them through the app only on confirm.
 */
package com.ralmeza.studybuddy.nav

import android.content.Context
import androidx.compose.runtime.DisposableEffect
import com.ralmeza.studybuddy.voice.Voice
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ralmeza.studybuddy.ui.design.ChoiceDialog
import com.ralmeza.studybuddy.ui.design.DateDialog
import com.ralmeza.studybuddy.ui.design.NotificationSlotDialog
import com.ralmeza.studybuddy.ui.design.PinConfirmDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmeza.studybuddy.account.EmailLoginViewModel
import com.ralmeza.studybuddy.ui.design.P01Welcome
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.account.AuthFlow
import com.ralmeza.studybuddy.account.EmailSignInStage
import com.ralmeza.studybuddy.account.PasswordAuthViewModel
import com.ralmeza.studybuddy.account.PasswordStage
import com.ralmeza.studybuddy.ui.rememberGoogleSignIn
import com.ralmeza.studybuddy.ui.design.ForgotActions
import com.ralmeza.studybuddy.ui.design.P02EmailSignIn
import com.ralmeza.studybuddy.ui.design.P02PasswordSignIn
import com.ralmeza.studybuddy.wire.WireRules
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.P03CheckEmail
import com.ralmeza.studybuddy.ui.design.P04Consent
import com.ralmeza.studybuddy.ui.design.P05CreateChild
import com.ralmeza.studybuddy.ui.design.dobLabel
import com.ralmeza.studybuddy.ui.design.formatDob
import com.ralmeza.studybuddy.ui.design.parseDob
import java.time.LocalDate
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.history.HomeActions
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.LikesSync
import com.ralmeza.studybuddy.tutor.SessionCap
import com.ralmeza.studybuddy.ui.design.P06ChooseBuddy
import com.ralmeza.studybuddy.ui.design.P07Interests
import android.Manifest
import com.ralmeza.studybuddy.data.Limits
import com.ralmeza.studybuddy.ui.design.P08Rhythm
import com.ralmeza.studybuddy.ui.design.P09NumberPin
import com.ralmeza.studybuddy.ui.design.hourLabel
import android.content.Intent
import android.net.Uri
import com.ralmeza.studybuddy.ui.design.GateMode
import com.ralmeza.studybuddy.ui.design.P10ParentGate
import androidx.activity.compose.BackHandler
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.tutor.LearningScore
import com.ralmeza.studybuddy.ui.design.ParentChildRow
import com.ralmeza.studybuddy.ui.design.P11ParentHome
import com.ralmeza.studybuddy.ui.design.levelLabel
import com.ralmeza.studybuddy.ui.design.skillLabel
import com.ralmeza.studybuddy.ui.design.statusLabel
import androidx.compose.runtime.MutableState
import com.ralmeza.studybuddy.history.HistoryRoutes
import com.ralmeza.studybuddy.ui.design.P12Handover
import com.ralmeza.studybuddy.ui.design.shareText
import com.ralmeza.studybuddy.wire.rememberKirtiLists
import com.ralmeza.studybuddy.kirti.InsightsCache
import com.ralmeza.studybuddy.kirti.InsightsRules
import com.ralmeza.studybuddy.kirti.Job81Services
import com.ralmeza.studybuddy.kirti.KInsights
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.ui.design.InsightsRangeDialog
import com.ralmeza.studybuddy.ui.design.InsightsUi
import com.ralmeza.studybuddy.ui.design.P13Insights
import com.ralmeza.studybuddy.account.AuthSession
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.kirti.ui.ActivityRoutes
import com.ralmeza.studybuddy.ui.design.P14Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.ralmeza.studybuddy.reminders.NotificationRules
import com.ralmeza.studybuddy.reminders.NotificationSlot
import com.ralmeza.studybuddy.ui.design.P15Schedule
import java.util.UUID
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import com.ralmeza.studybuddy.rewards.RewardAssignments
import com.ralmeza.studybuddy.ui.design.EARNED_THROUGH
import com.ralmeza.studybuddy.ui.design.P16Rewards
import com.ralmeza.studybuddy.ui.design.RewardRow
import com.ralmeza.studybuddy.config.ClaudeLogin
import com.ralmeza.studybuddy.ui.design.P17AiEngine
import com.ralmeza.studybuddy.ui.design.P18Usage
import com.ralmeza.studybuddy.ui.design.openUrl
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalContext
import com.ralmeza.studybuddy.account.ChildDeletionViewModel
import com.ralmeza.studybuddy.billing.PlanStatus
import com.ralmeza.studybuddy.billing.Plans
import com.ralmeza.studybuddy.ui.design.P19Plan
import androidx.compose.ui.graphics.Color
import com.ralmeza.studybuddy.ui.design.P20Privacy
import kotlinx.coroutines.delay
import com.ralmeza.studybuddy.account.DeleteChildUi
import com.ralmeza.studybuddy.data.AccessibilityPrefs
import com.ralmeza.studybuddy.ui.design.P21DeleteProfile
import com.ralmeza.studybuddy.ui.design.P22Accessibility
import kotlinx.coroutines.Job
import com.ralmeza.studybuddy.ui.design.P23Recover
import com.ralmeza.studybuddy.ui.design.P24Reminders
import com.ralmeza.studybuddy.ui.design.P25ProviderAttention
import com.ralmeza.studybuddy.ui.design.ChildDeviceFeature
import com.ralmeza.studybuddy.ui.design.ClassroomFeature
import com.ralmeza.studybuddy.ui.design.ConversationsFeature
import com.ralmeza.studybuddy.ui.design.FamilyAccountFeature
import com.ralmeza.studybuddy.ui.design.P26PaymentPending
import com.ralmeza.studybuddy.ui.design.P27ExportReady

/**
 * Both buttons lead to P02 and differ only in the returning flag they leave in c.flow. P02 keys
 * its password flow on that flag and also passes it to the email screen, so the flag must be set
 * before navigating.
 */
@Composable
fun P01Route(c: RouteCtx) {
    // Keyed on c so the same lambda instance is passed to P01Welcome across recompositions while
    // the context is unchanged.
    val onNew = remember(c) {
        {
            c.flow.returning = false
            c.go("P02")
        }
    }
    val onReturning = remember(c) {
        {
            c.flow.returning = true
            c.go("P02")
        }
    }
    P01Welcome(onNew, onReturning)
}

/**
 * The sign-in view model, scoped to the P02 back stack entry when it exists,
 * else to this route's entry, else to the current ViewModelStoreOwner.
 */
@Composable
private fun signInVm(c: RouteCtx): EmailLoginViewModel {
    // getBackStackEntry throws when no P02 entry is on the stack; runCatching turns that into null
    // so the route's own entry is used instead. When P03 sits above P02, both resolve to P02's
    // entry and share one view model, so the email typed on P02 and the stage it reached are what
    // P03 sees.
    val owner = remember(c.entry) {
        runCatching { c.nav.getBackStackEntry("P02") }.getOrNull() ?: c.entry
    }
    // With neither a P02 entry nor a route entry, the view model comes from the ambient
    // ViewModelStoreOwner.
    return if (owner != null) {
        viewModel<EmailLoginViewModel>(viewModelStoreOwner = owner)
    } else {
        viewModel<EmailLoginViewModel>()
    }
}

/** P02 SIGN IN. */
@Composable
fun P02Route(c: RouteCtx) {
    // Email-code gate: once a code has been sent, move on to P03.
    val signIn: EmailLoginViewModel = signInVm(c)
    val ui by signIn.ui.collectAsState()
    var emailBusy by remember { mutableStateOf(false) }
    val emailStage = ui.stage
    // The effect restarts each time the stage changes. When it reaches EnterCode it pushes P03,
    // which reads the same view model. P03's back actions call changeEmail before popping.
    LaunchedEffect(emailStage) {
        if (ui.stage == EmailSignInStage.EnterCode) c.go("P03")
    }
    // Google sign-in: on success go to C01 when the restored family has a parent PIN,
    // otherwise to P04.
    val app = c.app
    // The helper can return null, and the Google button is then passed as null to both screens
    // below. Only a successful sign-in acts, and it waits for the store so the PIN check reads the
    // restored family rather than the one in memory.
    val google = rememberGoogleSignIn(app) { signedIn ->
        if (signedIn) app.afterStoreSettles { fresh -> c.reset(if (fresh.parentPin != null) "C01" else "P04") }
    }
    // Password sign-in is shown when no sign-in methods are known yet or the
    // flow is PASSWORD; otherwise the email-code screen is shown.
    val authVm: PasswordAuthViewModel = viewModel<PasswordAuthViewModel>()
    // Keyed on returning, so init runs again only when the new/returning choice from P01 changes;
    // the result is collected as state on the next line.
    val passwordFlow = remember(c.flow.returning) { authVm.init(c.flow.returning) }
    val pwState by passwordFlow.collectAsState()
    // The password screen wins whenever the available methods are still unknown or the flow is
    // PASSWORD. This branch returns early, so the email-code screen below is composed only for the
    // other flows.
    if (pwState.methods == null || pwState.flow == AuthFlow.PASSWORD) {
        // Holds the retry flags for the restore dialog. It is remembered inside this branch, so it
        // is dropped if the screen switches to the email flow.
        val afterLogin = remember { AfterLoginState() }
        // Once the password flow reports Done, proceed is told whether the family data came back
        // from the server. When it did not, the dialog below can offer a retry.
        LaunchedEffect(pwState.stage) {
            if (pwState.stage == PasswordStage.Done) {
                afterLogin.proceed(c, authVm.restoredFromServer)
            }
        }
        val pwUi = pwState
        // Keyed on the view model, so the bundle of forgot-password callbacks keeps its identity
        // across recompositions.
        val forgotActions = remember(authVm) {
            ForgotActions(
                open = authVm::openForgot,
                close = authVm::closeForgot,
                changeEmail = authVm::forgotChangeEmail,
                onEmail = authVm::onForgotEmail,
                onCode = authVm::onForgotCode,
                onPassword = authVm::onForgotPassword,
                onConfirm = authVm::onForgotConfirm,
                toggleShow = authVm::toggleForgotShow,
                tick = authVm::tickResend,
                send = { authVm.sendForgot() },
                reset = { authVm.submitReset() }
            )
        }
        // Adapts the view model's retry call to the dialog's parameter type; the inner callback
        // receives whether the restore succeeded.
        val onRetryRestore: ((Boolean) -> Unit) -> Unit = { done -> authVm.retryRestore(done) }
        P02PasswordSignIn(
            ui = pwUi,
            onEmail = authVm::onEmail,
            onPassword = authVm::onPassword,
            onConfirm = authVm::onConfirm,
            onSubmit = { authVm.submit() },
            onSwitchMode = authVm::setRegistering,
            onSignInInstead = { authVm.signInInstead() },
            onGoogle = if (google != null) google.start else null,
            googleBusy = google?.busy ?: false,
            onBack = { c.back() },
            forgot = forgotActions
        )
        // Composed after the screen so it draws over it. It returns at once unless
        // afterLogin.retry is set.
        AfterLoginDialog(c, afterLogin, onRetryRestore)
        return
    }
    // The device-only escape is offered only when WireRules.emailUnavailable classifies the
    // current error. Otherwise onUseDeviceOnly is null.
    val showEmailError = WireRules.emailUnavailable(ui.error)
    // onSend marks the screen busy before submitting and clears the flag from the job's completion
    // handler. The handler runs whether the job succeeds, fails or is cancelled, so the busy state
    // cannot stick.
    P02EmailSignIn(
        ui = ui,
        returning = c.flow.returning,
        onEmailChange = signIn::onEmailChange,
        onSend = { emailBusy = true; signIn.submitEmail().invokeOnCompletion { emailBusy = false } },
        onGoogle = if (google != null) google.start else null,
        googleBusy = google?.busy ?: false,
        onBack = { c.back() },
        emailBusy = emailBusy,
        onUseDeviceOnly = if (showEmailError) ({ continueDeviceOnly(c) }) else null
    )
}

private fun setBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isBusy(state: MutableState<Boolean>) = state.value

/** Attach the busy flag to the VM's submit — the flag clears when the
 *  job completes, whatever the outcome. */
private fun submitEmailWithBusy(
    vm: EmailLoginViewModel,
    busy: MutableState<Boolean>,
) {
    setBusy(busy, true)
    vm.submitEmail().invokeOnCompletion { setBusy(busy, false) }
}

/** Once the store settles, go to the profiles if the login rules say so,
 *  otherwise to P04 on top of P01. */
private fun continueDeviceOnly(c: RouteCtx) {
    // Waits for the store before deciding, so the rule sees the restored family.
    // WireRules.afterLogin returning PROFILES resets to C01; any other result goes to consent.
    c.app.afterStoreSettles { fresh ->
        val hasChildren = WireRules.afterLogin(fresh, true) ==
            WireRules.AfterLogin.PROFILES
        if (hasChildren) c.reset("C01")
        else c.nav.navigate("P04") {
            // Pops everything above P01 while keeping P01, so the stack becomes P01 then P04;
            // launchSingleTop avoids a second P04 when one is already on top.
            popUpTo("P01") { inclusive = false }
            launchSingleTop = true
        }
    }
}

/**
 * A blocking dialog: onDismissRequest does nothing, so back presses and outside taps cannot close
 * it and the parent must pick a button. While retrying is true both buttons are disabled and the
 * text changes. A failed retry clears retrying and leaves the dialog open, so the parent can try
 * again or start fresh.
 */
@Composable
private fun AfterLoginDialog(c: RouteCtx, s: AfterLoginState, retryRestore: ((Boolean) -> Unit) -> Unit) {
    if (!s.retry) return
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Got signed in") },
        text = {
            Text(
                if (s.retrying) "Trying again…" else
                    "You are signed in, but Study Buddy's server could not be reached to bring back your family's data. " +
                        "Try again, or start fresh on this phone (your data is restored automatically later).",
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    s.retrying = true
                    retryRestore { ok ->
                        s.retrying = false
                        // true is passed because the retry has just brought the family data back,
                        // so proceed takes the restored path.
                        if (ok) { s.retry = false; s.proceed(c, true) }
                    }
                },
                enabled = !s.retrying,
            ) { Text("Try again") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    s.retry = false
                    c.nav.navigate("P04") {
                        // Same stack trimming as the device-only path: P01 stays and P04 goes on
                        // top of it.
                        popUpTo("P01") { inclusive = false }; launchSingleTop = true
                    }
                },
                enabled = !s.retrying,
            ) { Text("Start fresh") }
        },
        containerColor = BrandTokens.canvas,
    )
}

/**
 * Shares the sign-in view model with P02 through signInVm, so the code check runs against the
 * email sent from P02.
 */
@Composable
fun P03Route(c: RouteCtx) {
    val vm = signInVm(c)
    val ui by vm.ui.collectAsState()
    // A separate AfterLoginState from P02's, remembered for this screen only.
    val s = remember { AfterLoginState() }
    // Keyed on the stage: reaching Done hands over to proceed with the server-restore result,
    // which may open the retry dialog below.
    LaunchedEffect(ui.stage) {
        if (ui.stage == EmailSignInStage.Done) s.proceed(c, vm.restoredFromServer)
    }
    // onKey rebuilds the code from the ui.code of the current composition; the backspace key drops
    // the last character and an empty code stays empty. Both back actions call changeEmail before
    // popping, so P02's stage effect does not see EnterCode again.
    P03CheckEmail(
        ui = ui,
        // "⌫" deletes the last digit, any other key appends.
        onKey = { k ->
            vm.onCodeChange(if (k == "⌫") ui.code.dropLast(1) else ui.code + k)
        },
        onEnter = { vm.submitCode() },
        onResend = { vm.resend() },
        onBack = { vm.changeEmail(); c.back() },
        onWrongEmail = { vm.changeEmail(); c.back() },
    )
    // The trailing lambda adapts vm.retryRestore to the dialog's retry parameter.
    AfterLoginDialog(c, s) { vm.retryRestore(it) }
}

/**
 * All three consent toggles start from the single saved consentGiven flag, so after consent was
 * given once they all open switched on; the audio toggle starts from keepAudio.
 */
@Composable
fun P04Route(c: RouteCtx) {
    // Consent toggles start from the saved consent flag.
    val voice = remember { mutableStateOf(c.family.consentGiven) }
    val photos = remember { mutableStateOf(c.family.consentGiven) }
    val ai = remember { mutableStateOf(c.family.consentGiven) }
    val keep = remember { mutableStateOf(c.family.keepAudio) }
    val details = remember { mutableStateOf(false) }
    // In onToggle, "all" switches all three on unless all three are already on, in which case it
    // switches them off. With voice on and photos off, "all" turns everything on. Any key other
    // than the four named ones toggles the audio choice.
    P04Consent(
        voice = voice.value,
        photos = photos.value,
        ai = ai.value,
        keepAudio = keep.value,
        showDetails = details.value,
        onToggle = { key ->
            when (key) {
                "voice" -> voice.value = !voice.value
                "photos" -> photos.value = !photos.value
                "ai" -> ai.value = !ai.value
                "all" -> { val on = !(voice.value && photos.value && ai.value); voice.value = on; photos.value = on; ai.value = on }
                else -> keep.value = !keep.value
            }
        },
        onToggleDetails = { details.value = !details.value },
        onConfirm = {
            // Record consent and the audio choice, then set up the first child.
            c.app.updateFamily { it.copy(consentGiven = true, keepAudio = keep.value) }
            // Start onboarding with an empty child draft (P05 reads it).
            c.flow.setupMode = SetupMode.ONBOARDING
            c.flow.draft = ChildDraft()
            if (c.family.parentPin == null) c.gate("P05") else c.go("P05")
        },
        onBack = { c.back() },
    )
}

/**
 * In EDIT mode the form starts from the managed child's saved profile. In any other mode it starts
 * from the draft left in c.flow by P04 or P11.
 */
@Composable
fun P05Route(c: RouteCtx) {
    // Editing an existing child prefills the form from its profile.
    val editing = c.flow.setupMode == SetupMode.EDIT
    val target = if (editing) c.managed else null
    // Remembered once per entry, so later changes to c.flow.draft do not reach the form. Edits
    // stay in this local copy until Save.
    var draft by remember { mutableStateOf(target?.let { draftOf(it) } ?: c.flow.draft) }
    var nameError by remember { mutableStateOf<String?>(null) }
    var dobError by remember { mutableStateOf<String?>(null) }
    var dobOpen by remember { mutableStateOf(false) }
    var classOpen by remember { mutableStateOf(false) }

    // onSave checks the name first and then the date of birth, returning early from the lambda on
    // the first error. A null editingId makes saveChild create a new child instead of updating
    // one.
    P05CreateChild(
        name = draft.name,
        dobLabel = dobLabel(draft.dob),
        classLabel = "Class ${draft.schoolClass} / ${draft.board}",
        school = draft.school,
        nameError = nameError,
        dobError = dobError,
        editing = editing,
        onName = { draft = draft.copy(name = it); nameError = null },
        onPickDob = { dobOpen = true },
        onPickClass = { classOpen = true },
        onSchool = { draft = draft.copy(school = it) },
        onSave = {
            val err = validateChildDraft(draft.name)
            if (err != null) { nameError = err; return@P05CreateChild }
            if (parseDob(draft.dob) == null) { dobError = "Pick a date of birth"; return@P05CreateChild }
            val created = c.app.saveChild(draft, editingId = target?.id)
            if (editing) {
                // Editing keeps the roster and lands on the child's profile.
                c.app.selectChild(created.id)
                // Resets the stack onto the child-device route after selecting the saved child, so
                // back does not return to the form.
                c.reset(FeatureRoutes.CHILD_DEVICE)
            } else {
                // Clears the setup mode and draft before leaving, so the next setup starts from an
                // empty draft.
                c.flow.setupMode = null
                c.flow.draft = ChildDraft()
                // reset leaves nothing on the stack to go back to.
                c.reset("C02")
            }
        },
        onBack = { c.back() },
    )

    // With no parseable date of birth the picker opens seven years before today. Picking a date
    // stores it formatted and clears the date error.
    if (dobOpen) DateDialog(parseDob(draft.dob) ?: LocalDate.now().minusYears(7), { draft = draft.copy(dob = formatDob(it)); dobError = null }, { dobOpen = false })
    // The options are every pairing of classes 1 to 4 with the two boards, eight entries in all,
    // keyed by (class, board) pairs. Inside the flatMap, c is the class number and shadows the
    // route context.
    if (classOpen) ChoiceDialog(
        "Class & board",
        options = (1..4).flatMap { c -> listOf("CBSE", "ICSE").map { b -> (c to b) to "Class $c / $b" } },
        selected = draft.schoolClass to draft.board,
        onSelect = { draft = draft.copy(schoolClass = it.first, board = it.second) },
        onDismiss = { classOpen = false },
    )
}

// Builds an editable draft from a saved child profile.
private fun draftOf(ch: ChildProfile) = ChildDraft(
    ch.name, ch.dob, ch.schoolClass, ch.board, ch.school, ch.mascot, ch.interests.toSet(), ch.palette,
    SessionCap.effectiveMinutes(ch.schoolClass, ch.limits.sessionMinutes),
    ch.limits.quietStartHour, ch.limits.quietEndHour,
)

/**
 * In EDIT mode with a managed child the mascot is written straight to that child and the screen
 * pops. In every other case, including EDIT with no managed child, it goes into the draft and
 * setup moves on.
 */
@Composable
fun P06Route(c: RouteCtx) {
    val editing = c.flow.setupMode == SetupMode.EDIT
    val managed = if (editing) c.managed else null
    var mascot by remember { mutableStateOf(managed?.mascot ?: c.flow.draft.mascot) }
    P06ChooseBuddy(
        selected = mascot,
        onSelect = { mascot = it },
        onNext = {
            if (managed != null) {
                c.app.updateChild(managed.id) { it.copy(mascot = mascot) }
                c.back()
            } else {
                c.flow.draft = c.flow.draft.copy(mascot = mascot)
                // nextSetupStep decides the following step from this one and whether onboarding is
                // running; when it returns null the flow falls back to P07.
                c.go(HomeActions.nextSetupStep("P06", onboarding = c.flow.setupMode == SetupMode.ONBOARDING) ?: "P07")
            }
        },
        onBack = { c.back() },
        editMode = editing,
    )
}

/**
 * Interests start from the managed child in EDIT mode and from the draft otherwise. The set is
 * extended with likes saved on the server once a child id is known.
 */
@Composable
fun P07Route(ctx: RouteCtx) {
    val editing = ctx.flow.setupMode == SetupMode.EDIT
    val managed = if (editing) ctx.managed else null
    var interests by remember { mutableStateOf(managed?.interests?.toSet() ?: ctx.flow.draft.interests) }
    var palette by remember { mutableStateOf(managed?.palette ?: ctx.flow.draft.palette) }
    var voiceMode by remember { mutableStateOf(false) }
    var lastAddedLike by remember { mutableStateOf<String?>(null) }
    var ownInterest by remember { mutableStateOf("") }
    val voice = rememberVoice()

    // Shared by the typed field and voice input. The text is trimmed, and an empty result or a
    // case-insensitive duplicate is ignored, so " dinosaurs " is dropped when "Dinosaurs" is
    // already chosen. A new like is recorded as the last one added, and the typed draft is cleared
    // even when the like came from voice.
    fun addOwn(text: String) {
        val like = text.trim()
        val alreadyExists = interests.any { it.equals(like, ignoreCase = true) }
        if (like.isEmpty() || alreadyExists) return
        interests = interests + like
        // The newly added like is remembered as the last one added.
        lastAddedLike = like
        ownInterest = ""
    }

    // Sync likes saved on the buddy so they show pre-selected for this child.
    LaunchedEffect(managed?.id) {
        // During setup there is no managed id and nothing is fetched. The effect runs again when
        // the managed child changes.
        val id = managed?.id ?: return@LaunchedEffect
        // Any failure in authentication or the profile fetch becomes null and leaves the current
        // selection as it is.
        val saved = runCatching {
            KirtiServices.ensureAuth(ctx.family.familyId)
            KirtiServices.api(ctx.context).profile(id).likes
        }.getOrNull()
        // matchOptions maps the saved likes to options. They are added to the set, so likes
        // already selected are not duplicated.
        if (saved != null) interests = interests + LikesSync.matchOptions(saved)
    }

    // onVoice sets voiceMode for the length of the listen and clears it in the result callback
    // before adding what was heard. In setup mode onSkip moves to the same next step as Next but
    // leaves the draft's interests and palette as they were. In EDIT mode onSkip is null.
    P07Interests(
        selected = interests,
        palette = palette,
        voiceMode = voiceMode, lastAddedLike = lastAddedLike,
        onToggle = {
            interests = if (interests.contains(it)) interests - it else interests + it
        },
        onVoice = {
            voiceMode = true
            voice.listen(ctx.context) { heard ->
                voiceMode = false
                addOwn(heard)
            }
        },
        onPaletteChange = { palette = it },
        onNext = {
            if (managed != null) {
                // In edit mode the choice is saved locally first and then pushed through LikesSync
                // with the same list.
                ctx.app.updateChild(managed.id) { it.copy(interests = interests.toList(), palette = palette) }
                // Push the chosen interests to the buddy.
                LikesSync.push(ctx.context, ctx.family.familyId, managed.id, interests.toList())
                ctx.back()
            } else {
                ctx.flow.draft = ctx.flow.draft.copy(interests = interests, palette = palette)
                // Stores the choice in the draft, then moves to the step nextSetupStep picks,
                // falling back to P09.
                ctx.go(HomeActions.nextSetupStep("P07", onboarding = ctx.flow.setupMode == SetupMode.ONBOARDING) ?: "P09")
            }
        },
        onBack = { ctx.back() },
        editMode = editing,
        ownLikeDraft = ownInterest,
        onOwnLikeDraftChange = { ownInterest = it },
        onAddOwnLike = { addOwn(ownInterest) },
        onSkip = if (managed == null) ({ ctx.go(HomeActions.nextSetupStep("P07", onboarding = ctx.flow.setupMode == SetupMode.ONBOARDING) ?: "P09") }) else null,
        childName = managed?.name,
    )
}

/** P08 Rhythm: session length, quiet hours and reminder sounds. */
@Composable
fun P08Route(c: RouteCtx) {
    // A local copy of the setup draft. Changes return to c.flow only through Continue or Back, so
    // leaving any other way drops them.
    val draft = remember { mutableStateOf(c.flow.draft) }
    val editingQuiet = remember { mutableStateOf(false) }
    // The session text shows the class default from SessionCap.defaultMinutes; the chosen length
    // is passed separately as sessionMinutes.
    val sessionStr = "Class ${draft.value.schoolClass} default · ${SessionCap.defaultMinutes(draft.value.schoolClass)} minutes"
    val quietStr = "${hourLabel(draft.value.quietStart)} - ${hourLabel(draft.value.quietEnd)}"
    P08Rhythm(
        sessionMinutes = draft.value.minutes,
        sessionStr = sessionStr,
        quietStr = quietStr,
        playReminders = draft.value.playReminders,
        onMinutesChange = { draft.value = draft.value.copy(minutes = it) },
        onEditQuiet = { editingQuiet.value = true },
        onPlayRemindersChange = { draft.value = draft.value.copy(playReminders = it) },
        onContinue = { c.flow.draft = draft.value; c.go("P09") },
        onBack = { c.flow.draft = draft.value; c.back() },
    )
    // The quiet-hours picker replaces both hours together in the local draft and closes only
    // through its dismiss callback.
    if (editingQuiet.value) {
        QuietDialog(draft.value.quietStart, draft.value.quietEnd,
            onPick = { s, e -> draft.value = draft.value.copy(quietStart = s, quietEnd = e) },
            onDismiss = { editingQuiet.value = false })
    }
}

/**
 * Offers six fixed evening-to-morning hour pairs, the first hour being the start. The current
 * (start, end) pair is passed as the selection, and the chosen pair is unpacked into the two
 * hours.
 */
@Composable
private fun QuietDialog(start: Int, end: Int, onPick: (Int, Int) -> Unit, onDismiss: () -> Unit) {
    val opts = listOf(19 to 6, 19 to 7, 20 to 7, 20 to 8, 21 to 7, 21 to 8)
        .map { it to "${hourLabel(it.first)} - ${hourLabel(it.second)}" }
    ChoiceDialog("Quiet hours", opts, start to end, { onPick(it.first, it.second) }, onDismiss)
}

/** P09 Set and confirm PIN: type twice, then save the child or the new PIN. */
@Composable
fun P09Route(c: RouteCtx) {
    // Resetting a child's PIN needs both RESET_PIN mode and a managed child; otherwise the screen
    // finishes setup by creating the child from the draft.
    val resetTarget = if (c.flow.setupMode == SetupMode.RESET_PIN) c.managed else null
    val first = remember { mutableStateOf<String?>(null) }
    val entry = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }

    // A two-pass check. The first Confirm stores the entry and clears it. The second compares it
    // with the stored first entry: a mismatch clears both and shows an error, while a match saves.
    // Entering 1234 and then 1243 therefore restarts from the first entry.
    fun confirm() {
        val firstPin = first.value
        if (firstPin == null) {
            first.value = entry.value; entry.value = ""
        } else if (firstPin != entry.value) {
            first.value = null; entry.value = ""
            error.value = "Those numbers were different. Let's start again."
        } else {
            val pin = entry.value
            if (resetTarget != null) {
                // Sets the new PIN for the managed child, leaves RESET_PIN for ADD, and pops back
                // to where the reset began.
                c.app.resetChildPin(resetTarget.id, pin)
                c.flow.setupMode = SetupMode.ADD
                c.back()
            } else {
                val d = c.flow.draft
                // The mode is read now because the completion callback runs later, after the save,
                // and chooses the landing screen from it.
                val mode = c.flow.setupMode
                // The draft's reminder-sound choice becomes the family-wide playSound preference
                // before the child is created.
                c.app.updateFamily { it.copy(reminderPrefs = it.reminderPrefs.copy(playSound = d.playReminders)) }
                c.app.addChildFromSetup(d.name, d.schoolClass, d.board, d.school, d.dob,
                    d.mascot, d.interests.toList(), d.palette,
                    Limits(d.minutes, d.quietStart, d.quietEnd),
                    pin) {
                    c.flow.draft = ChildDraft()
                    // Adding from parent home (ADD) returns to P11; any other mode, such as
                    // onboarding, goes to C01. reset leaves nothing to go back to.
                    c.reset(if (mode == SetupMode.ADD) "P11" else "C01")
                }
            }
        }
    }

    // onDigit caps the entry at four characters, treats the backspace key as deleting the last
    // one, and clears any error on every key.
    P09NumberPin(
        entry = entry.value,
        confirmStep = first.value != null,
        error = error.value,
        childName = resetTarget?.name,
        onDigit = {
            entry.value = if (it == "⌫") entry.value.dropLast(1) else (entry.value + it).take(4)
            error.value = null
        },
        onConfirm = ::confirm,
        onBack = { c.back() },
    )
}

/**
 * In CREATE the first full PIN is stored, CONFIRM must match it, and UNLOCK checks the saved PIN.
 * The mode is derived on each composition from whether a PIN exists, the reset flag and the stored
 * first entry.
 */
@Composable
fun P10Route(c: RouteCtx) {
    // A new PIN is entered twice (create + confirm); once one exists the
    // gate asks for it to unlock.
    val creating = c.family.parentPin == null || c.flow.resetParentPin
    // pin holds the digits typed so far; it is emptied before each four-digit submission.
    var pin by remember { mutableStateOf("") }
    var first by remember { mutableStateOf<String?>(null) }
    var gateError by remember { mutableStateOf<String?>(null) }
    val base = when {
        !creating -> GateMode.UNLOCK
        first == null -> GateMode.CREATE
        else -> GateMode.CONFIRM
    }

    // Runs after any successful unlock, PIN creation or biometric match. afterGate is cleared
    // before navigating so a later gate does not reuse the target, and no target means P11. The
    // active child is cleared and KirtiServices is told a parent has unlocked before any
    // navigation.
    fun proceed() {
        val target = c.flow.afterGate ?: "P11"
        c.flow.afterGate = null
        // A parent acts now, so no child is active any more.
        c.app.activeChildId = null
        KirtiServices.parentUnlocked = true
        // P11, C01 and P01 become the only entry on the stack. "settings:mic" pops the gate and
        // opens this app's system details page. "reset-pin" rebuilds the stack as P11 with P09 on
        // top. Any other target is pushed with the gate popped.
        when (target) {
            "P11", "C01", "P01" -> c.reset(target)
            "settings:mic" -> {
                c.back()
                // Open this app's system settings page; failures are ignored.
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK lets the settings page start from a context that may
                    // not be an activity; runCatching drops any failure to start it.
                    c.context.startActivity(
                        Intent(
                            "android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:" + c.context.packageName)
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            "reset-pin" -> {
                // Copies childId into parentChildId so P09 resets the PIN of that child. P11 is
                // placed under P09 so back lands on the parent home.
                c.flow.parentChildId = c.flow.childId
                c.flow.setupMode = SetupMode.RESET_PIN
                c.reset("P11")
                c.go("P09")
            }
            else -> c.nav.navigate(target) { popUpTo("P10") { inclusive = true } }
        }
    }

    // Uses the mode from the current composition. A match when confirming clears the reset flag
    // before saving the PIN, and proceed runs only from setupParent's callback. A mismatch clears
    // first, which switches the mode back to CREATE and shows the error.
    fun submit(entered: String) {
        if (base == GateMode.UNLOCK) {
            if (c.app.verifyParentPin(entered)) {
                proceed()
            } else {
                gateError = "That PIN is not right. Try again."
            }
        } else if (base == GateMode.CREATE) {
            first = entered
            gateError = null
        } else if (entered == first) {
            c.flow.resetParentPin = false
            c.app.setupParent(entered) { proceed() }
        } else {
            first = null
            gateError = "The PINs did not match. Let's start again."
        }
    }

    // Reaching four digits submits automatically and empties the pad first. Biometric unlock and
    // the forgot link are offered only in UNLOCK mode, and biometrics only when the phone reports
    // them available.
    P10ParentGate(
        pinLength = pin.length,
        mode = base,
        error = gateError,
        onKey = { k ->
            pin = if (k == "⌫") pin.dropLast(1) else (pin + k).take(4)
            if (pin.length == 4) {
                val done = pin
                pin = ""
                submit(done)
            }
        },
        onBiometric = if (base == GateMode.UNLOCK && biometricAvailable(c.context)) {
            { showBiometric(c.context) { proceed() } }
        } else null,
        onForgot = if (base == GateMode.UNLOCK) ({ c.go("P23") }) else null,
        // Shown only when there is a screen to go back to.
        onBack = if (c.nav.previousBackStackEntry != null) ({
            // Leaving the gate cancels its pending target, so a later unlock does not jump to it.
            c.flow.afterGate = null
            c.back()
        }) else null,
    )
}

/**
 * Full weekday name, unpadded day number and short month name, always in English whatever the
 * device locale.
 */
private val DAY_TAG: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMM", Locale.ENGLISH)

/**
 * Back from parent home resets to the child profiles (C01) instead of popping. Each child row is
 * computed from the family's sessions, skills, day plans and homework.
 */
@Composable
fun P11Route(c: RouteCtx) {
    val family = c.family
    BackHandler { c.reset("C01") }
    // An ISO yyyy-MM-dd string; session and plan dates match only when stored in that same form.
    val today = LocalDate.now().toString()
    val rows = family.children.map { child ->
        val childSessions = family.sessions.filter { it.childId == child.id }
        // The headline score uses all of the child's sessions in stored order; a null result shows
        // as "not yet".
        val score = LearningScore.score(
            childSessions.map {
                com.ralmeza.studybuddy.tutor.SessionOutcome(
                    it.passedIndependentCheck, it.helpUsed,
                )
            },
        )
        // Trend: each session's running score, newest last.
        val outcomes = childSessions
            .sortedBy { it.date }
            .map { com.ralmeza.studybuddy.tutor.SessionOutcome(it.passedIndependentCheck, it.helpUsed) }
        // Scores each growing prefix of the date-sorted outcomes, drops null scores and keeps the
        // last four. With six sessions that all score, the prefixes of lengths three to six are
        // shown. The trend is added to the note only with at least two points.
        val trend = outcomes.indices
            .mapNotNull { LearningScore.score(outcomes.take(it + 1)) }
            .takeLast(4)
        // The focus skill is the one whose level comes earliest in its enum. On a tie the first
        // entry in map order wins, and children with no skills get no focus part.
        val currentSkill = child.skills.entries.minByOrNull { it.value.level.ordinal }
        val scoreNote = buildList {
            add("Learning score (only you see this): ${score?.let { "$it / 100" } ?: "not yet"}")
            if (trend.size >= 2) {
                add("trend ${trend.joinToString(" → ")}")
            }
            if (currentSkill != null) {
                add("focus: ${skillLabel(currentSkill.key)} (${levelLabel(currentSkill.value.level)})")
            }
        }.joinToString(" · ")
        val myDay = family.myDay.filter { it.childId == child.id && it.date == today }
        val studiedToday = family.sessions.any { it.childId == child.id && it.date == today }
        // Studying today takes priority and reports done versus planned tasks; otherwise an empty
        // plan says so, and otherwise the open tasks are counted, so one gives "1 task ready." and
        // three give "3 tasks ready."
        val status = when {
            studiedToday -> "Studied today. ${myDay.count { it.done }} of ${myDay.size} tasks done."
            myDay.isEmpty() -> "Nothing planned today."
            else -> "${myDay.count { !it.done }} task${if (myDay.count { !it.done } == 1) "" else "s"} ready."
        }
        ParentChildRow(
            id = child.id,
            name = child.name,
            classLabel = "Class ${child.schoolClass}",
            status = status,
            mascot = child.mascot,
            parentOnly = scoreNote,
        )
    }
    // Picks the latest session by comparing date strings. A child id with no matching profile is
    // shown as "Your child".
    val latestSession = family.sessions.maxByOrNull { it.date }
    val kirtiReply = latestSession?.let {
        val who = family.children.firstOrNull { c -> c.id == it.childId }?.name ?: "Your child"
        "$who practised ${it.topic}."
    }
    // Skips not_started items and keeps the last three of the list in stored order, not sorted by
    // date.
    val homeworkStatus = family.homework.filter { it.status != "not_started" }.takeLast(3).map {
        val who = family.children.firstOrNull { c -> c.id == it.childId }?.name ?: "Child"
        "$who: ${it.title} is ${statusLabel(it.status)}"
    }
    // The most recent weekly report as (reportId, label).
    val latestReport = latestKirtiReport(c)
    // Which home action is waiting for a child to be picked; null when none.
    val pendingChoice = remember { mutableStateOf<String?>(null) }
    val childIds = family.children.map { it.id }
    // While a home action waits for a child, a picker over all children is shown. Its title
    // depends on whether the pending mode is "hw", and dismissing it clears the wait.
    pendingChoice.value?.let { mode ->
        ChoiceDialog(
            if (mode == "hw") "Add homework for" else "Whose homework?",
            family.children.map { it.id to it.name },
            null,
            { id -> p11OnIdPicked(c, mode, pendingChoice, id) },
            { pendingChoice.value = null },
        )
    }
    // onOpenChild stores the child as parentChildId before switching to the settings tab, so P14
    // edits that child. The history action is null when there are no children. The reset-PIN list
    // holds only children whose PIN is still the default.
    P11ParentHome(
        studyDay = DAY_TAG.format(LocalDate.now()),
        children = rows,
        kirtiReply = kirtiReply,
        homeworkStatus = homeworkStatus,
        notificationsOff = !notificationsAllowed(c.context),
        onOpenChild = { id ->
            c.flow.parentChildId = id
            c.parentTab("P14")
        },
        onOpenHandover = { c.go("P12") },
        onAddChild = { p11StartAddChild(c) },
        onTurnOnReminders = { c.go("P24") },
        onBackToProfiles = { c.reset("C01") },
        kirtiBanner = latestReport?.second,
        onKirtiReport = {
            val r = latestReport ?: return@P11ParentHome
            c.go(KirtiRules.Routes.report(r.first))
        },
        onKirtiHomework = {
            p11Act(c, pendingChoice, "hw",
                HomeActions.addHomework(childIds))
        },
        onKirtiHistory = if (childIds.isEmpty()) {
            null
        } else {
            { p11Act(c, pendingChoice, "history",
                HomeActions.history(childIds)) }
        },
        liveChip = { },
        resetPinFor = family.children.filter { it.pinDefaulted }.map { it.id to it.name },
        onResetChildPin = { id ->
            c.flow.parentChildId = id
            c.flow.setupMode = SetupMode.RESET_PIN
            c.go("P09")
        },
        bottomBar = { c.parentNav("P11") },
    )
}

/**
 * Returns the newest report as (report id, display line) across all children, or one child when
 * childId is given, and null when no list holds a report. It is composable because
 * rememberKirtiLists is.
 */
@Composable
private fun latestKirtiReport(
    ctx: RouteCtx,
    childId: String? = null,
): Pair<String, String>? {
    // When childId is null every child's reports are included.
    val children = ctx.family.children
    val ids =
        children
            .map { it.id }
            .filter { childId == null || it == childId }
    val lists = rememberKirtiLists(ids, ctx.family.familyId)
    val all = ids.flatMap { lists[it] ?: emptyList() }
    val latest = WireRules.latestReport(all) ?: return null
    // A report whose child is no longer in the family still gets a line; its name is passed as
    // null.
    val child = children.firstOrNull { it.id == latest.childId }
    return latest.id to WireRules.reportLine(latest, child?.name)
}

private fun p11ReadState(state: MutableState<String?>): String? {
    val value = state.value
    return value
}

private fun p11SetPendingChoice(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * ADD mode and an empty draft make P09 return to P11 once the new child is saved.
 */
private fun p11StartAddChild(ctx: RouteCtx) {
    ctx.flow.setupMode = SetupMode.ADD
    ctx.flow.draft = ChildDraft()
    ctx.go("P05")
}

/**
 * HomeActions chooses the target: PickChild stores the module so P11 shows its child picker,
 * AddChild starts the add-child flow, and Open navigates straight to the given route.
 */
private fun p11Act(
    ctx: RouteCtx,
    state: MutableState<String?>,
    module: String,
    target: HomeActions.Target,
) {
    when (target) {
        is HomeActions.Target.PickChild ->
            p11SetPendingChoice(state, module)
        HomeActions.Target.AddChild -> p11StartAddChild(ctx)
        is HomeActions.Target.Open -> ctx.go(target.route)
    }
}

private fun p11OnIdPicked(
    ctx: RouteCtx,
    module: String?,
    state: MutableState<String?>,
    id: String,
) {
    // Clears the pending mode first so the picker closes. "hw" opens capture for the child, and
    // any other mode opens that child's history list.
    p11SetPendingChoice(state, null)
    ctx.go(if (module == "hw") KirtiRules.Routes.capture(id) else HistoryRoutes.list(id, true))
}

/**
 * Shows the newest session's handover, with up to ten older ones behind a toggle.
 */
@Composable
fun P12Route(c: RouteCtx) {
    val f = c.family
    val ctx = c.context
    val exp = remember { mutableStateOf(false) }

    // Newest session first.
    val sessions = f.sessions.sortedByDescending { it.date }
    val home = sessions.firstOrNull()
    val homeChild = home?.let { s -> f.children.find { it.id == s.childId } }
    // The cap comes from the child of the newest session. With no session, or a session whose
    // child is gone, the line falls back to 10 minutes.
    val effMin =
        if (homeChild != null) {
            SessionCap.effectiveMinutes(homeChild.schoolClass, homeChild.limits.sessionMinutes)
        } else 10

    // Latest Kirti report, if any.
    val kReport = latestKirtiReport(c)

    // The title capitalises only the topic's first character. History drops the headline session
    // and takes at most ten more, each as name, date and handover on two lines.
    P12Handover(
        childLine = home?.let {
            "${homeChild?.name ?: "Child"} · ${subjectOf(it.topic)} · up to $effMin minutes"
        } ?: "No sessions yet",
        title = home?.topic?.replaceFirstChar { ch -> ch.uppercase() } ?: "A handover appears after each session",
        handover = home?.handover ?: "When your child finishes a session with Buddy, the summary shows here.",
        levels = home?.stuckOn?.let { "Buddy's clues helped with $it." } ?: "No extra help was needed.",
        ask = askTonight(home?.topic),
        recall = "Next: an independent recall check in 3 days. No grade assigned.",
        history = sessions.drop(1).take(10).map { s ->
            val nm = f.children.find { it.id == s.childId }?.name ?: "Child"
            "$nm · ${s.date}\n${s.handover}"
        },
        showHistory = p12ReadFlag(exp),
        onToggleHistory = { p12SetFlag(exp, !p12ReadFlag(exp)) },
        onShare = {
            shareText(
                ctx,
                if (home != null) {
                    "Study Buddy handover (${home.date}): ${home.handover}"
                } else {
                    "Study Buddy: no session yet today."
                },
            )
        },
        onBack = { c.back() },
        kirtiSubtitle = kReport?.second,
        onKirtiReport = { kReport?.let { c.go(KirtiRules.Routes.report(it.first)) } },
    ) { c.parentNav("P13") }
}

private fun p12ReadFlag(state: MutableState<Boolean>): Boolean {
    val value = state.value
    return value
}

private fun p12SetFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Any topic containing "read" in any case counts as Reading, for example "Reading aloud"; every
 * other topic counts as Maths.
 */
private fun subjectOf(topic: String): String =
    if (topic.contains("read", ignoreCase = true)) "Reading" else "Maths"

/**
 * No topic gives a general question. Topics containing "read" get the reading question, and all
 * others get the sharing question.
 */
private fun askTonight(topic: String?): String =
    when {
        topic == null -> "What was the best part of your day?"
        topic.contains("read", ignoreCase = true) -> "Can you read me one word you practised today?"
        else -> "How could you share 6 sweets equally between 2 friends?"
    }

/* ---------- P13 · Family Insights ---------- */

@Composable
fun P13Route(c: RouteCtx) {
    // The parent-selected child drives the fetch. insights and note are remembered per child id,
    // so switching child clears both.
    val managed = c.managed
    val context = c.context
    // Remembered once, so presets stay anchored to the day the screen opened even if it stays open
    // past midnight.
    val day = remember { InsightsRules.today() }
    var range by remember { mutableStateOf(InsightsRules.range(InsightsRules.Preset.LAST_7, day)) }
    var customOpen by remember { mutableStateOf(false) }
    var insights by remember(managed?.id) { mutableStateOf<KInsights?>(null) }
    var note by remember(managed?.id) { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    // Re-runs, cancelling any fetch in flight, whenever the child or the range changes. With no
    // child it does nothing.
    LaunchedEffect(managed?.id, range) {
        val id = managed?.id ?: return@LaunchedEffect
        loading = true
        try {
            // A fresh result is cached for this child and range before it is shown, and clears any
            // note.
            val r = Job81Services.api(context).insights(id, range.from.toString(), range.to.toString())
            InsightsCache.save(context, id, range, r)
            insights = r
            note = null
        } catch (e: KirtiApiException) {
            // Fall back to cached insights; code 0 gets the offline note.
            val cached = InsightsCache.load(context, id, range)
            // On an API error the cached result for the same range is shown. Without one the
            // previous insights stay on screen. Code 0 gets the offline note built from the cache
            // entry's second value; other codes get the exception's friendly text.
            insights = cached?.first ?: insights
            note = if (e.code == 0) InsightsRules.offlineNote(cached?.second) else e.friendly
        } finally { loading = false }
    }

    // Bars follow the span the loaded insights cover, when it parses.
    val shownRange = insights?.let {
        // An unparsable date in the loaded insights falls back to the selected range.
        runCatching { range.copy(from = LocalDate.parse(it.from), to = LocalDate.parse(it.to)) }.getOrNull()
    } ?: range

    // The fetch note wins; with no note, a family with no managed child gets the add-a-child hint.
    val ui = InsightsUi(
        who = managed?.name ?: "Your family",
        children    = c.family.children.map { it.id to it.name },
        selectedChildId = managed?.id,
        range       = range,
        bars        = insights?.let { InsightsRules.bars(it, shownRange) } ?: emptyList(),
        totals      = insights?.totals,
        loading     = loading,
        note = note ?: if (managed == null) "Add a child to see insights." else null,
    )

    // Picking a child only sets parentChildId; the fetch and the remembered state are keyed on the
    // managed child's id. CUSTOM opens the range dialog instead of changing the range, and the
    // other presets are computed from the anchored day.
    P13Insights(
        ui = ui,
        onChild = { c.flow.parentChildId = it },
        onPreset = { p ->
            if (p == InsightsRules.Preset.CUSTOM) customOpen = true
            else range = InsightsRules.range(p, day)
        },
        onBack = { c.parentTab("P11") },
    ) { c.parentNav("P13") }

    if (customOpen) {
        // Confirming builds a CUSTOM range from the two picked days and closes the dialog;
        // dismissing keeps the old range.
        InsightsRangeDialog(
            from = range.from, to = range.to, today = day,
            onPick = { f, t ->
                range = InsightsRules.range(InsightsRules.Preset.CUSTOM, day, f, t)
                customOpen = false
            },
            onDismiss = { customOpen = false },
        )
    }
}

/**
 * A known report id opens that report. Otherwise a child id opens capture for that child, and with
 * neither nothing happens.
 */
private fun openKirtiReports(c: RouteCtx, childId: String?, reportId: String?) {
    if (reportId != null) c.go(KirtiRules.Routes.report(reportId))
    else if (childId != null) c.go(KirtiRules.Routes.capture(childId))
}

// Parent settings screen: wires the managed child's profile, the family list,
// the navigation callbacks, crash-report sending and the listen-setting toggle
// into the P14Settings screen.
@Composable
fun P14Route(c: RouteCtx) {
    val child = c.managed
    val crashNote = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Starts from KirtiServices.alwaysListen when the screen opens; the toggle below changes both
    // this copy and the saved setting.
    val listenEnabled = remember { mutableStateOf(KirtiServices.alwaysListen) }

    P14Settings(
        childName = child?.name ?: "",
        family = c.family.children.map { it.id to it.name },
        selectedChildId = child?.id,
        onPickChild = { id ->
            c.flow.parentChildId = id
        },
        onPick = remember(c, child) {
            { key ->
                c.flow.parentChildId = child?.id
                // Every pick first stores the shown child as parentChildId. Teacher and activities
                // do nothing when no child is managed, and any unknown key opens the family route.
                when (key) {
                    "subjects" -> {
                        // Subjects reuses P07 in EDIT mode, so Next saves to the child and pops
                        // back here.
                        c.flow.setupMode = SetupMode.EDIT
                        c.go("P07")
                    }
                    "rhythm" -> c.go("P15")
                    "rewards" -> c.go("P16")
                    "teacher" -> child?.let { c.go(KirtiRules.Routes.teacher(it.id)) }
                    "accessibility" -> c.go("P22")
                    "activities" -> child?.let { c.go(ActivityRoutes.list(it.id, true)) }
                    "child" -> c.go("childDevice")
                    else -> c.go("family")
                }
            }
        },
        onSwitchProfile = remember(c) { { c.parentTab("P11") } },
        onSignIn = if (AuthSession.bearer == null) remember(c) {
            {
                // Offered only while AuthSession has no bearer; it enters P02 as a returning
                // parent.
                c.flow.returning = true
                c.go("P02")
            }
        } else null,
        onSendReport = remember {
            {
                // Ignore repeated taps while a report is already being sent.
                if (crashNote.value != "Sending…") {
                    // The status text doubles as the in-flight guard: taps are ignored while it
                    // reads "Sending…", and the send callback replaces it with the result.
                    crashNote.value = "Sending…"
                    CrashLog.sendNow { ok ->
                        crashNote.value = if (ok) {
                            "Sent. Thank you — support can see it now."
                        } else {
                            "Could not send. Check the internet and try again."
                        }
                    }
                }
            }
        },
        crashReportStatus = crashNote.value,
        alwaysListen = listenEnabled.value,
        onToggleListen = remember(context) {
            {
                // Flips the local copy first, then saves the new value.
                listenEnabled.value = !listenEnabled.value
                KirtiServices.saveListenSetting(context, listenEnabled.value)
            }
        },
        onNav = { c.parentNav("P14") },
    )
}

/**
 * Edits a copy of the managed child's schedule. Nothing is saved until Save, which may first ask
 * for notification permission.
 */
@Composable
fun P15Route(ctx: RouteCtx) {
    // With no managed child, MissingChild resets to P11 and nothing else is composed.
    val selectedChild = ctx.managed ?: return MissingChild(ctx)
    // The starting length is the effective one for the child's class, not the raw stored value.
    var minutes by remember {
        mutableStateOf(SessionCap.effectiveMinutes(selectedChild.schoolClass, selectedChild.limits.sessionMinutes))
    }
    var notifications by remember { mutableStateOf(NotificationRules.sorted(selectedChild.notifications)) }
    var editingSlot by remember { mutableStateOf<NotificationSlot?>(null) }
    var playBreak by remember { mutableStateOf(ctx.family.reminderPrefs.play) }
    var quietHours by remember { mutableStateOf(selectedChild.limits.quietStartHour to selectedChild.limits.quietEndHour) }
    var stretchEnabled by remember { mutableStateOf(selectedChild.limits.stretchEnabled) }
    var activeDialog by remember { mutableStateOf<String?>(null) }
    var notificationsAllowed by remember { mutableStateOf(notificationsAllowed(ctx.context)) }
    // Saves the edited limits, schedule and play-break preference for this child.
    val saveSchedule = remember(ctx, selectedChild) {
        {
            // Rebuilds the family with only the managed child's limits and notifications replaced,
            // plus the family play-break preference. The lambda reads the current state values
            // when it runs, not the ones from when it was remembered.
            ctx.persist(
                ctx.family.copy(
                    children = ctx.family.children.map {
                        if (it.id == selectedChild.id) {
                            it.copy(
                                limits = selectedChild.limits.copy(
                                    sessionMinutes = minutes,
                                    quietStartHour = quietHours.first,
                                    quietEndHour = quietHours.second,
                                    stretchEnabled = stretchEnabled,
                                ),
                                notifications = notifications,
                            )
                        } else {
                            it
                        }
                    },
                    reminderPrefs = ctx.family.reminderPrefs.copy(play = playBreak),
                ),
            )
        }
    }
    // Saves whatever the answer. A grant turns notificationsAllowed on, and a denial leaves it as
    // it was.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notificationsAllowed = notificationsAllowed || granted
        saveSchedule()
    }
    // Asks for the notification permission first when reminders are scheduled but not yet allowed.
    val saveAskingPermission = remember(launcher, saveSchedule) {
        {
            // Asks for permission only when reminders are scheduled and notifications are not
            // allowed; otherwise it saves directly.
            if (notifications.isNotEmpty() && !notificationsAllowed) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                saveSchedule()
            }
        }
    }
    // Deleting a slot removes it by id from the local list only; it is not persisted until Save.
    P15Schedule(
        studentName = selectedChild.name,
        sessionMinutes = minutes,
        onCycleSession = { minutes = it },
        schedule = notifications,
        onAddSlot = {
            editingSlot = null
            activeDialog = "slot"
        },
        onEditSlot = {
            editingSlot = it
            activeDialog = "slot"
        },
        onDeleteSlot = { notifications = NotificationRules.remove(notifications, it.id) },
        quietStart = quietHours.first,
        quietEnd = quietHours.second,
        notificationsAllowed = notificationsAllowed,
        homeworkNotifications = ctx.family.reminderPrefs.homework,
        playBreakLabel = if (playBreak) "After homework · 20 minutes" else "Off",
        onPlayBreak = { activeDialog = "play" },
        quietHoursLabel = "${hourLabel(quietHours.first)} - ${hourLabel(quietHours.second)}",
        onQuietHours = { activeDialog = "quiet" },
        stretchEnabled = stretchEnabled,
        onStretchChange = { stretchEnabled = it },
        onSave = saveAskingPermission,
        onBack = { ctx.back() },
    )

    // "slot" edits the chosen slot or adds a new one. An existing slot keeps its id, so upsert
    // replaces it, while a new slot gets a random UUID. Each dialog closes only through its
    // dismiss callback.
    when (activeDialog) {
        "slot" -> NotificationSlotDialog(
            initial = editingSlot,
            onSave = { time, subject ->
                val id = editingSlot?.id ?: UUID.randomUUID().toString()
                notifications = NotificationRules.upsert(
                    notifications,
                    NotificationSlot(id = id, time = time, subject = subject),
                )
            },
            onDismiss = { activeDialog = null },
        )
        "quiet" -> QuietDialog(
            start = quietHours.first,
            end = quietHours.second,
            onPick = { start, end ->
                quietHours = start to end
            },
            onDismiss = { activeDialog = null },
        )
        "play" -> ChoiceDialog(
            title = "Play break",
            options = listOf(true to "After homework · 20 minutes", false to "Off"),
            selected = playBreak,
            onSelect = {
                playBreak = it
            },
            onDismiss = { activeDialog = null },
        )
    }
}

/**
 * Resets from an effect rather than during composition. The Unit key means it runs once for as
 * long as this stays composed.
 */
@Composable
internal fun MissingChild(ctx: RouteCtx) {
    LaunchedEffect(Unit) { ctx.reset("P11") }
}

@Composable
fun P16Route(ctx: RouteCtx) {
    // Without a managed child it resets to P11 and returns before reading anything else.
    val profile = ctx.managed ?: run {
        MissingChild(ctx); return
    }
    val family = ctx.family
    val title = remember { mutableStateOf("") }
    val forWhat = remember { mutableStateOf("any") }
    val mine = family.homework.filter { it.childId == profile.id }
    // Only rewards this child has of type parent_defined are listed.
    val customSaved = family.rewards.filter {
        it.childId == profile.id && it.type == "parent_defined"
    }
    val rows = customSaved.map { r ->
        val goal = EARNED_THROUGH.firstOrNull { it.first == r.forWhat }?.second ?: "Any effort"
        // Checked in order, so a fulfilled reward shows Fulfilled even if also requested.
        // Requested ones show the first ten characters of requestedAt, and unearned ones show
        // their goal.
        val status = when {
            r.fulfilled -> "Fulfilled"
            r.requestedAt != null -> "Requested " + r.requestedAt.take(10) + " · Ready to fulfil"
            r.earned -> "Earned · not requested yet"
            else -> "Not earned yet · " + goal
        }
        // One assignment toggle: its label, whether it is already assigned, and the action that assigns it.
        fun assign(label: String, type: String, scope: String) =
            Triple<String, Boolean, () -> Unit>(label, RewardAssignments.exists(family.rewardAssignments, r.id, type, scope)) {
                ctx.app.assignReward(r.id, type, scope)
            }
        val assigns = mutableListOf<Triple<String, Boolean, () -> Unit>>()
        // Two fixed toggles scoped to the child, then one per homework among the child's last
        // three. A child with five homework items gets five toggles.
        assigns.add(assign("All homework", "homework_group", profile.id))
        assigns.add(assign("Assessment", "assessment", profile.id))
        mine.takeLast(3).forEach { hw -> assigns.add(assign(hw.title, "homework", hw.id)) }
        RewardRow(
            id = r.id,
            title = r.title,
            symbol = r.symbolEmoji ?: "🎁",
            status = status,
            requested = r.requestedAt != null,
            fulfilled = r.fulfilled,
            assignments = assigns
        )
    }
    // Adding clears the title but keeps the earned-through choice for the next reward.
    P16Rewards(
        childName = profile.name,
        rows = rows,
        title = title.value,
        forWhat = forWhat.value,
        onTitle = { title.value = it },
        onForWhat = { forWhat.value = it },
        onFulfil = { ctx.app.fulfilReward(it) },
        onAdd = {
            ctx.app.addReward(profile.id, title.value, forWhat.value)
            title.value = ""
        },
        onBack = { ctx.back() },
        onShopItems = { ctx.go("kirti/shop-admin") }
    )
}

// Display name for a provider id.
private fun providerLabel(
    id: String
): String = when (id) {
    "claude" -> "Claude"
    "gemini" -> "Gemini"
    "chatgpt" -> "OpenAI"
    else -> "Your provider"
}

// Statuses that need the parent's attention.
private fun needsAttention(status: String): Boolean =
    status in setOf("failed", "invalid", "needs_attention", "error")

// --- P17: AI engine ------------------------------------------------------------
@Composable
fun P17Route(ctx: RouteCtx) {
    val entrySt = ctx.family
    val cfg by ctx.app.effectiveConfig.collectAsState()
    // The included study_buddy engine has no provider to pick, so the picker then starts on a
    // fixed default id.
    var provider by remember { mutableStateOf(entrySt.llm.provider.takeIf { it != "study_buddy" } ?: "claude") }
    var key by remember { mutableStateOf("") }
    var banner by remember { mutableStateOf<String?>(null) }
    var shareDiag by remember { mutableStateOf(false) }
    // A saved key counts only with a non-included provider and a stored encrypted key; the
    // attention flag and remove action depend on it.
    val hasKey = entrySt.llm.provider != "study_buddy" && entrySt.llm.encryptedKey != null
    // A null URL turns off the metered mode option and makes the sign-in callback do nothing.
    val signInUrl = ClaudeLogin.signInUrl(cfg)
    P17AiEngine(
        managed = entrySt.llm.provider == "study_buddy",
        provider = provider, onProvider = { provider = it }, keyDraft = key, onKeyDraft = { key = it },
        savedKeyHint = if (hasKey) "•••• (${providerLabel(entrySt.llm.provider)})" else null,
        keyNeedsAttention = hasKey && needsAttention(entrySt.llm.keyStatus),
        // Offered only when a sign-in URL is available.
        canMeteredMode = signInUrl != null,
        onUseIncluded = {
            ctx.app.useStudyBuddyModels()
            banner = "Study Buddy's included engine is in use."
        },
        onSignInWithClaude = {
            if (signInUrl != null) {
                openUrl(ctx.context, signInUrl)
            }
        },
        onCheckFormat = { banner = "Format looks right. The live check runs on the Study Buddy server when you save; until then the included engine answers." },
        onSave = {
            ctx.app.saveLlmKey(provider, key)
            key = ""                                    // never echo it into UI state
            banner = "Saved. The key is stored encrypted on this phone and never shown again."
        },
        onRemoveKey = if (hasKey) { {
            // Removing the key switches back to the included models, as the banner says.
            ctx.app.revokeLlmKey()
            banner = "Your key was removed. Study Buddy's models are in use."
        } } else null,
        onKeyNeedsAttention = { ctx.go("P25") },
        shareDiagnostics = shareDiag, onShareDiag = { shareDiag = !shareDiag },
        banner = banner,
        onBack = { ctx.back() },
    )
}

// --- P18: usage ----------------------------------------------------------------
@Composable
fun P18Route(c: RouteCtx) {
    val st = c.family
    // LocalDate.toString is ISO yyyy-MM-dd, so take(7) yields the yyyy-MM prefix that session
    // dates are matched against.
    val monthStart = LocalDate.now().toString().take(7) + "-01"
    val store = com.ralmeza.studybuddy.ui.usage.UsageRepository.get(c.context)
    val usageFlow by store.usage.collectAsState()
    // Asks the repository to refresh once when the screen opens; the meter appears when the flow
    // updates.
    LaunchedEffect(Unit) { store.refresh(null) }
    val u = usageFlow[""] // the meter stored under the empty key
    // Sessions recorded in the current month ("yyyy-MM" prefix).
    val sessionsThisMonth = st.sessions.count { it.date.startsWith(monthStart.take(7)) }
    // The voice figure is the number of children. The rolled note joins four UsageRules lines, or
    // falls back to a waiting message when no meter is stored.
    P18Usage(
        periodLabel = LocalDate.now().month.getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH),
        sessionsThisMonth = sessionsThisMonth,
        voiceUsed = st.children.size,
        rolledNote = u?.let {
            "${com.ralmeza.studybuddy.ui.usage.UsageRules.pctShown(it)}% this week \u00b7 voice ${com.ralmeza.studybuddy.ui.usage.UsageRules.voiceLine(it)} \u00b7 ${com.ralmeza.studybuddy.ui.usage.UsageRules.tokenLine(it)} \u00b7 ${com.ralmeza.studybuddy.ui.usage.UsageRules.resetLong(it)}"
        } ?: "shown when Study Buddy's server answers",
        byokNote = if (st.llm.provider != "study_buddy") "Buddy's replies are routed to your ${providerLabel(st.llm.provider)} key." else null,
        onUpgrade = { c.go("P19") },
        onBack = { c.back() },
    )
}

/** [P19] Plan screen: shows the current plan and lets the parent choose another tier. */
@Composable
fun P19Route(c: RouteCtx) {
    // A plan name that matches no tier falls back to generic feature and price text.
    val status = Plans.currentStatus()
    val tierPickerOpen = remember { mutableStateOf(false) }
    var compareOpen by remember { mutableStateOf(false) }
    var termsOpen by remember { mutableStateOf(false) }

    // The tier matching the current plan, if the plan is one of the known tiers.
    val tier = Plans.TIERS.firstOrNull { it.name == status.plan }

    // The arguments are positional, so their order must match P19Plan's parameters. The status
    // line adds a chosen-plan note whenever family.chosenPlan is set.
    P19Plan(
        "${status.plan} plan",
        tier?.features?.joinToString(" · ") ?: "Included learning",
        tier?.price ?: "Shown when plans are available",
        Plans.TIERS.map { Triple(it.name, it.price, it.features) },
        tierPickerOpen.value,
        compareOpen,
        (if (status.active) "Active. " else "Inactive. ") + status.note +
            (c.family.chosenPlan?.let { "\nChosen: $it (payment not confirmed)." } ?: ""),
        termsOpen,
        Plans.termsWithLicences(LocalContext.current),
        { tierPickerOpen.value = !tierPickerOpen.value },
        { name -> selectTier(status, c, tierPickerOpen, name) },
        { compareOpen = !compareOpen },
        { termsOpen = !termsOpen },
        { c.back() },
    )
}

/** Handles a tier tap on [P19Route]; throws if [name] is not a known tier. */
private fun selectTier(
    status: PlanStatus,
    ctx: RouteCtx,
    tierPickerOpen: MutableState<Boolean>,
    name: String,
) {
    // first throws NoSuchElementException for a name not in TIERS.
    val tier = Plans.TIERS.first { it.name == name }
    if (tier.name == status.plan) {
        // Re-selecting the current tier just closes the picker.
        tierPickerOpen.value = false
        return
    }
    // Persist the chosen plan, then go on to P26.
    ctx.app.updateFamily { it.copy(chosenPlan = tier.name) }
    // Only the choice is recorded; P26 reports that no payment is confirmed.
    ctx.go("P26")
}

/** Scopes the deletion view model to the activity when there is one, else to the current owner. */
@Composable
private fun deletionVm(ctx: RouteCtx): ChildDeletionViewModel {
    // Activity scope lets P20, P21 and the child device screen share one instance, so a deletion
    // begun on one screen is the one P21 shows.
    return (ctx.context as? ComponentActivity)?.let { viewModel<ChildDeletionViewModel>(it) }
        ?: viewModel()
}

/** P20 privacy screen with the profile-deletion flow. */
@Composable
fun P20Route(ctx: RouteCtx) {
    val m = deletionVm(ctx)
    val pending by m.pending.collectAsState()
    val notice by m.notice.collectAsState()
    var exportExpanded by remember { mutableStateOf(false) }
    var deleteDialog by remember { mutableStateOf(false) }
    var profileDialog by remember { mutableStateOf(false) }
    // Reloads pending deletions once on entry.
    LaunchedEffect(Unit) { m.refresh() }
    // Hide a shown notice after a few seconds.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(6000)
            m.clearNotice()
        }
    }
    val keepAudio = ctx.family.keepAudio
    P20Privacy(
        keepAudio = keepAudio,
        onKeepAudio = { keep ->
            ctx.app.updateFamily { it.copy(keepAudio = keep) }
        },
        pendingChildren = pending,
        exportExpanded = exportExpanded,
        onRestore = { m.restore(it) },
        onExportConversations = { ctx.go("conversations") },
        onExportBackup = { ctx.go("P27") },
        onToggleExport = { exportExpanded = !exportExpanded },
        onDeleteProfile = {
            val kids = ctx.family.children
            when {
                // With no children nothing happens. One child starts deletion directly, and two or
                // more open the picker first.
                kids.size == 1 -> startDelete(ctx, m, kids.first().id)
                kids.size > 1 -> profileDialog = true
            }
        },
        onDeleteAll = { deleteDialog = true },
        onBack = { ctx.back() },
        notice = notice,
    )
    if (profileDialog) {
        ChoiceDialog(
            title = "Which profile?",
            options = ctx.family.children.map { it.id to it.name },
            selected = null,
            onSelect = { id ->
                profileDialog = false
                startDelete(ctx, m, id)
            },
            onDismiss = { profileDialog = false },
        )
    }
    // Confirming deletes everything and resets to P01 from the completion callback.
    if (deleteDialog) {
        AlertDialog(
            onDismissRequest = { deleteDialog = false },
            title = { Text("Delete all data?") },
            text = { Text("This permanently removes every child’s conversation history, photos, voice notes, and activity, and unpairs every device link. It cannot be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    deleteDialog = false
                    ctx.app.deleteAllData { ctx.reset("P01") }
                }) {
                    Text("Delete", color = Color(0xFFE03E4E))
                }
            },
            dismissButton = { TextButton(onClick = { deleteDialog = false }) { Text("Cancel") } },
            containerColor = BrandTokens.canvas,
        )
    }
}

/**
 * An id no longer in the family does nothing. Otherwise the shared view model starts the deletion
 * before P21 opens.
 */
private fun startDelete(ctx: RouteCtx, m: ChildDeletionViewModel, childId: String) {
    val kid = ctx.family.children.firstOrNull { it.id == childId } ?: return
    m.begin(kid.id, kid.name)
    ctx.go("P21")
}

// The P21 and P22 parent route screens.
// Members used here but declared elsewhere in this file:
// @Composable private fun MissingChild(ctx: RouteCtx)
// @Composable private fun deletionVm(ctx: RouteCtx): ChildDeletionViewModel

@Composable
fun P21Route(ctx: RouteCtx) {
    val vm = deletionVm(ctx)
    val uiState: DeleteChildUi? by vm.ui.collectAsState()
    var inFlight by remember { mutableStateOf(false) }
    val ui = uiState
    // A null state means no deletion is in progress. The effect pops only when this entry is still
    // on top, so it never pops a screen pushed over it.
    if (ui == null) {
        // Leave the screen once there is nothing left to show, but only if it is still on top.
        LaunchedEffect(Unit) {
            if (ctx.nav.currentBackStackEntry?.id == ctx.entry?.id) ctx.back()
        }
        return
    }

    // Marks the screen busy until the given job completes.
    fun run(job: Job) {
        inFlight = true
        job.invokeOnCompletion { inFlight = false }
    }

    // Backspace drops the last typed character; any other key appends to the current ui.typed.
    fun onDeleteKey(k: String) {
        vm.onTyped(if (k == "⌫") ui.typed.dropLast(1) else ui.typed + k)
    }

    // Cancel returns to P20 when it is on the stack, else does a plain back; Need help cancels and
    // goes back one step.
    P21DeleteProfile(
        ui = ui,
        onTyped = vm::onTyped,
        onConfirmName = { run(vm.confirmName()) },
        onNeedHelp = { vm.cancel(); ctx.back() },
        onDeleteKey = ::onDeleteKey,
        onVerify = { run(vm.verify()) },
        onResend = { run(vm.resendCode()) },
        onCancel = {
            vm.cancel()
            // Pop back to P20; fall back to a plain back if it is not on the stack.
            if (!ctx.nav.popBackStack("P20", false)) ctx.back()
        },
        parentEmail = AuthSession.email.orEmpty(),
        busy = inFlight,
    )
}

@Composable
fun P22Route(c: RouteCtx) {
    val child = c.managed ?: return MissingChild(c)
    // A local copy; changes reach the child only through Save, and Back drops them.
    var prefs: AccessibilityPrefs by remember { mutableStateOf(child.accessibility) }
    P22Accessibility(
        childName = child.name,
        prefs = prefs,
        onChange = { updated -> prefs = updated },
        onSave = {
            c.app.updateChild(child.id) { it.copy(accessibility = prefs) }
            c.back()
        },
        onBack = { c.back() },
    )
}

@Composable
fun P23Route(c: RouteCtx) {
    // Taken from the default owner rather than through signInVm.
    val model: EmailLoginViewModel = viewModel()
    val ui by model.ui.collectAsState()
    val email = AuthSession.email.orEmpty()
    // A verified code sets the reset flag and P11 as the target, then opens P10 in create mode.
    // popUpTo removes any P10 already on the stack, so only one gate exists.
    LaunchedEffect(ui.stage) {
        if (ui.stage == EmailSignInStage.Done) {
            c.flow.resetParentPin = true
            c.flow.afterGate = "P11"
            c.nav.navigate("P10") { popUpTo("P10") { inclusive = true } }
        }
    }
    // The email comes from AuthSession and cannot be edited here. Send writes it into the view
    // model before submitting, and becomes an empty string when no session email exists.
    P23Recover(
        email,
        ui,
        { model.onEmailChange(email); model.submitEmail() },
        // "⌫" is the keypad's backspace key
        { k -> model.onCodeChange(if (k == "⌫") ui.code.dropLast(1) else ui.code + k) },
        { model.submitCode() },
        model::resend
    ) { c.back() }
}

@Composable
fun P24Route(c: RouteCtx) {
    // Local copies of the preferences and the permission state; they are written only when this
    // screen closes through Save or the permission result.
    var prefs by remember { mutableStateOf(c.family.reminderPrefs) }
    var allowed by remember { mutableStateOf(notificationsAllowed(c.context)) }
    // Saves the edited preferences as explained and leaves, whether the permission was granted or
    // not.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        allowed = it
        c.app.updateFamily { family -> family.copy(reminderPrefs = prefs.copy(explained = true)) }
        c.back()
    }
    P24Reminders(
        prefs,
        allowed,
        { prefs = it },
        {
            // Only on API 33 and above, and only while not allowed, does Save ask first; otherwise
            // it saves and leaves at once.
            if (!allowed && Build.VERSION.SDK_INT >= 33) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                c.app.updateFamily { family -> family.copy(reminderPrefs = prefs.copy(explained = true)) }
                c.back()
            }
        }
    ) {
        // This path saves the stored prefs, dropping edits made here, and only turns explained
        // on.
        c.app.updateFamily { family -> family.copy(reminderPrefs = family.reminderPrefs.copy(explained = true)) }
        c.back()
    }
}

@Composable
fun P25Route(c: RouteCtx) {
    val family = c.family
    val note = remember { mutableStateOf<String?>(null) }
    // Check-status only shows a note. Keep returns to P17, popping to it when on the stack or
    // pushing it otherwise, and Remove revokes the key first, then does the same.
    P25ProviderAttention(
        providerLabel(family.llm.provider),
        "••••",
        note.value,
        { note.value = "The provider did not confirm the key yet. Study Buddy keeps using the included route." },
        { if (!c.nav.popBackStack("P17", false)) c.go("P17") },
        { c.app.revokeLlmKey(); if (!c.nav.popBackStack("P17", false)) c.go("P17") },
    ) { c.back() }
}

/**
 * The email sign-in callback marks the parent as returning before P02, like P01's returning
 * button.
 */
@Composable fun FamilyRoute(c: RouteCtx) { FamilyAccountFeature(c.app, { r -> c.go(r) }, { c.back() }, onChildProfiles = { c.reset("C01") }, onEmailSignIn = { c.flow.returning = true; c.go("P02") }) }

@Composable fun P26Route(c: RouteCtx) {
    val message = remember { mutableStateOf<String?>(null) }
    // Check-status only sets a fixed message; back-to-plans pops to P19 when it is on the stack,
    // else pushes it.
    P26PaymentPending(
        chosenPlan = c.family.chosenPlan ?: "your plan",
        statusHint = message.value,
        onCheckStatus = { message.value = "No payment was found for this plan. Nothing has been charged." },
        onBackToPlans = { if (!c.nav.popBackStack("P19", false)) c.go("P19") },
        onReadTerms = { openUrl(c.context, "https://app.example/terms") },
        onBack = { c.back() }
    )
}

@Composable fun P27Route(c: RouteCtx) {
    val verify = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    P27ExportReady(
        statusHint = "The export is created on this phone and is only shared where you choose.",
        notice = message.value,
        onExport = { verify.value = true },
        onBack = { c.back() }
    )
    // The backup is shared only after the parent PIN is verified in the dialog; confirming closes
    // the dialog, shares the export text and sets the notice.
    if (verify.value) PinConfirmDialog("Verify it's you", pinCheck = { pin -> c.app.verifyParentPin(pin) }, onDismiss = { verify.value = false }, onConfirmed = {
        verify.value = false
        shareText(c.context, c.app.exportBackup())
        message.value = "Export ready to save. Choose a folder or app you control."
    })
}

@Composable fun ClassroomRoute(c: RouteCtx) = ClassroomFeature(c.app, onBack = { c.back() })
@Composable fun ConversationsRoute(c: RouteCtx) = ConversationsFeature(c.app, onBack = { c.back() })

/**
 * Every route chosen here first stores this child as parentChildId, so the target screen acts on
 * it.
 */
@Composable fun ChildDeviceRoute(c: RouteCtx) {
    val child = c.managed ?: return MissingChild(c)
    val deletion = deletionVm(c)
    // Looked up for this child only; the report action falls back to capture when there is none.
    val latest = latestKirtiReport(c, child.id)
    ChildDeviceFeature(c.app, child.id, onRoute = { route ->
        c.flow.parentChildId = child.id
        when (route) {
            // Each edit route runs in EDIT setup mode
            "P05", "P06", "P07" -> { c.flow.setupMode = SetupMode.EDIT; c.go(route) }
            // P09 opens in RESET_PIN setup mode
            "P09" -> { c.flow.setupMode = SetupMode.RESET_PIN; c.go("P09") }
            "P21" -> { deletion.begin(child.id, child.name); c.go("P21") }
            "kirti-reports" -> openKirtiReports(c, child.id, latest?.first)
            else -> c.go(route)
        }
    }, onBack = { c.back() })
}

/** The name check of the child form: null when it passes, else the message to show. */
fun validateChildDraft(name: String): String? =
    if (name.isBlank()) "Type your child's name" else null

/** Whether [permission] has been granted to this app. */
fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** Whether reminders can reach the parent: the runtime permission from API 33, else the app's notification switch. */
fun notificationsAllowed(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= 33) hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
    else NotificationManagerCompat.from(context).areNotificationsEnabled()

/** Whether a fingerprint or face unlock is set up on this phone. */
fun biometricAvailable(context: Context): Boolean =
    Build.VERSION.SDK_INT >= 29 &&
        context.getSystemService(BiometricManager::class.java)?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS

/** Shows the system biometric prompt; [onSuccess] runs once the parent is recognised. */
fun showBiometric(context: Context, onSuccess: () -> Unit) {
    // Below API 28 nothing is shown and onSuccess is never called, so the caller stays on the PIN
    // pad.
    if (Build.VERSION.SDK_INT < 28) return
    val main = ContextCompat.getMainExecutor(context)
    // The negative button and any failure do nothing beyond closing the prompt. Only a success
    // runs onSuccess, on the main executor.
    BiometricPrompt.Builder(context)
        .setTitle("Grown-ups only")
        .setNegativeButton("Use PIN", main) { _, _ -> }
        .build()
        .authenticate(CancellationSignal(), main, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = onSuccess()
        })
}

/** A [Voice] for the calling screen, released when the screen leaves. */
@Composable
fun rememberVoice(): Voice {
    val context = LocalContext.current
    // Built on the application context and remembered once per composition.
    val voice = remember { Voice(context.applicationContext) }
    // Released when the calling screen leaves composition.
    DisposableEffect(voice) { onDispose { voice.release() } }
    return voice
}
