package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel

import com.ralmeza.studybuddy.account.AuthFlow
import com.ralmeza.studybuddy.account.EmailLoginViewModel
import com.ralmeza.studybuddy.account.EmailSignInStage
import com.ralmeza.studybuddy.account.PasswordAuthViewModel
import com.ralmeza.studybuddy.account.PasswordStage
import com.ralmeza.studybuddy.ui.rememberGoogleSignIn
import com.ralmeza.studybuddy.ui.design.ForgotActions
import com.ralmeza.studybuddy.ui.design.P02EmailSignIn
import com.ralmeza.studybuddy.ui.design.P02PasswordSignIn
import com.ralmeza.studybuddy.wire.WireRules

/** P02 SIGN IN. */
@Composable
fun P02Route(c: RouteCtx) {
    // Email-code gate: once a code has been sent, move on to P03.
    val signIn: EmailLoginViewModel = c.signInVm()
    val ui by signIn.ui.collectAsState()
    // Set when a send starts and cleared only by the submitEmail callback.
    var emailBusy by remember { mutableStateOf(false) }
    val emailStage = ui.stage
    // Keyed on the stage, so the jump to P03 fires once when the stage turns EnterCode, not on
    // every recomposition.
    LaunchedEffect(emailStage) {
        if (ui.stage == EmailSignInStage.EnterCode) c.go("P03")
    }
    // Google sign-in: on success go to C01 when a parent PIN is on file,
    // otherwise to P04.
    val app = c.app
    val google = rememberGoogleSignIn(app) { signedIn ->
        if (signedIn) c.reset(if (c.family.parentPin != null) "C01" else "P04")
    }
    // Password sign-in is shown when no sign-in methods are known yet or the
    // flow is PASSWORD; otherwise the email-code screen is shown.
    val authVm: PasswordAuthViewModel = viewModel<PasswordAuthViewModel>()
    // Keyed on returning so init runs again only when that flag changes, not on every
    // recomposition.
    val passwordFlow = remember(c.flow.returning) { authVm.init(c.flow.returning) }
    val pwState by passwordFlow.collectAsState()
    if (pwState.methods == null || pwState.flow == AuthFlow.PASSWORD) {
        // Remembered inside this branch, so this state is dropped if the email-code screen takes
        // over.
        val afterLogin = remember { AfterLoginState() }
        // Keyed on the stage, so proceed runs once each time the stage becomes Done, not on every
        // recomposition.
        LaunchedEffect(pwState.stage) {
            if (pwState.stage == PasswordStage.Done) {
                afterLogin.proceed(c, authVm.restoredFromServer)
            }
        }
        val pwUi = pwState
        // Keyed on authVm so the same action bundle is reused across recompositions.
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
                onResendTick = authVm::tickResend,
                sendCode = { authVm.sendForgot() },
                submitReset = { authVm.submitReset() }
            )
        }
        val onRetryRestore: ((Boolean) -> Unit) -> Unit = { done -> authVm.retryRestore(done) }
        P02PasswordSignIn(
            ui = pwUi,
            onEmail = authVm::onEmail,
            onPassword = authVm::onPassword,
            onConfirm = authVm::onConfirm,
            onSubmit = { authVm.submit() },
            onRegisteringChange = authVm::setRegistering,
            onSignInInstead = { authVm.signInInstead() },
            onGoogle = if (google != null) google.start else null,
            googleBusy = google?.busy ?: false,
            onBack = { c.back() },
            forgot = forgotActions
        )
        AfterLoginDialog(c, afterLogin, onRetryRestore)
        // Returning here keeps the email-code screen from also being composed.
        return
    }
    // The device-only option is passed only for an email-unavailable error; otherwise
    // onUseDeviceOnly is null.
    val showEmailError = WireRules.emailUnavailable(ui.error)
    P02EmailSignIn(
        ui = ui,
        returning = c.flow.returning,
        onEmailChange = signIn::onEmailChange,
        onSend = { emailBusy = true; signIn.submitEmail { emailBusy = false } },
        onGoogle = if (google != null) google.start else null,
        googleBusy = google?.busy ?: false,
        onBack = { c.back() },
        emailBusy = emailBusy,
        onUseDeviceOnly = if (showEmailError) ({ continueDeviceOnly(c) }) else null
    )
}
