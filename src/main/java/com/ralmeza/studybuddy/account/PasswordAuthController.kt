package com.ralmeza.studybuddy.account

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Shared controller for email+password auth: sign-in, registration and the
 * forgot-password flow, all published as one [StateFlow].
 */
class PasswordAuthController(
    private val api: PasswordAuthApi,
    private val sessions: AccountSessions,
    private val family: FamilyBridge,
    returning: Boolean = false,
) {
    /**
     * A returning user starts in sign-in mode, and anyone else in register mode.
     */
    private val _ui = MutableStateFlow(PasswordAuthUi(registering = !returning))
    val ui: StateFlow<PasswordAuthUi> = _ui

    /** After a successful sign-in: did the server bring data down? */
    var restoredFromServer = false
        private set

    /** Loads the available sign-in methods into the UI state. */
    suspend fun loadMethods(): AuthMethods {
        val methods = AuthRules.methodsOf(api.methods())
        _ui.update { it.copy(methods = methods) }
        return methods
    }

    fun onEmail(v: String) = _ui.update {
        it.copy(
            email = v.trim(),
            // Editing after an "exists" exit returns to the editable form.
            stage = if (it.stage == PasswordStage.Exists) PasswordStage.Edit else it.stage,
            error = null,
        )
    }

    fun onPassword(v: String) = _ui.update { it.copy(password = v, error = null) }
    fun onConfirm(v: String) = _ui.update { it.copy(confirm = v, error = null) }

    fun setRegistering(on: Boolean) =
        _ui.update { it.copy(registering = on, stage = PasswordStage.Edit, error = null) }

    /** Validate, then sign in / register; on success stores the session and moves to Done. */
    suspend fun submit() {
        // Snapshot taken before any suspension. The branches below read registering and password
        // from it, so edits made while the request runs are not seen by this call.
        val ui = _ui.value
        val email = ui.email.lowercase()
        val invalid = AuthRules.validate(
            email = email,
            password = ui.password,
            confirm = if (ui.registering) ui.confirm else null,
            registering = ui.registering,
        )
        if (invalid != null) {
            _ui.update { it.copy(error = invalid) }
            return
        }
        _ui.update { it.copy(email = email, stage = PasswordStage.Busy, error = null) }
        val result = if (ui.registering) {
            api.register(email, ui.password, family.deviceFamilyId())
        } else {
            api.login(email, ui.password)
        }
        when (result) {
            is ApiResult.Ok -> finish(result.value)
            is ApiResult.Err ->
                if (result.status == 409 && ui.registering) {
                    _ui.update {
                        it.copy(stage = PasswordStage.Exists, error = "This email has an account — sign in")
                    }
                } else {
                    _ui.update {
                        it.copy(
                            stage = PasswordStage.Edit,
                            error = AuthRules.friendly(result, ui.registering),
                        )
                    }
                }
            ApiResult.Offline -> _ui.update {
                it.copy(stage = PasswordStage.Edit, error = "No internet connection. Check it and try again.")
            }
        }
    }

    /** From the "exists" screen: switch to sign-in mode and re-submit with the same pair. */
    suspend fun signInInstead() {
        // The mode must flip before submit() runs, because submit() reads registering from the
        // state snapshot it takes first.
        _ui.update { it.copy(registering = false, stage = PasswordStage.Edit, error = null) }
        submit()
    }

    // --- Forgot password ----------

    /** Null-safe partial update of the forgot screen; no-op when it's closed. */
    private fun forgotUpdate(f: (ForgotUi) -> ForgotUi) =
        _ui.update { current -> current.forgot?.let { current.copy(forgot = f(it)) } ?: current }

    /** Opens the forgot screen, starting with the email typed so far. */
    fun openForgot() =
        _ui.update { it.copy(forgot = ForgotUi(email = it.email.trim()), error = null) }

    /** Back to the sign-in form. Everything the user typed (credentials included) is kept. */
    fun closeForgot() = _ui.update { it.copy(forgot = null, error = null) }

    /** "Use a different email" — back to the email step, keeping the email and clearing the code. */
    fun forgotChangeEmail() = forgotUpdate { it.copy(step = ForgotStep.Email, code = "", error = null, info = null) }

    /**
     * The email is trimmed here and trimmed and lowercased again at send time.
     */
    fun onForgotEmail(v: String) = forgotUpdate { it.copy(email = v.trim(), error = null) }

    /** Digits only, max 6. */
    fun onForgotCode(v: String) = forgotUpdate { it.copy(code = v.filter(Char::isDigit).take(ForgotRules.CODE_LEN), error = null) }

    fun onForgotPassword(v: String) = forgotUpdate { it.copy(newPassword = v, error = null) }
    fun onForgotConfirm(v: String) = forgotUpdate { it.copy(confirm = v, error = null) }
    fun toggleForgotShow() = forgotUpdate { it.copy(showPassword = !it.showPassword) }

    /** Counts the resend wait down by [sec], never below 0. */
    fun tickResend(sec: Int = 1) = forgotUpdate {
        // A larger step cannot go negative, e.g. 1 left minus 2 gives 0. At 0 the state is left
        // unchanged.
        if (it.resendLeftSec > 0) it.copy(resendLeftSec = (it.resendLeftSec - sec).coerceAtLeast(0)) else it
    }

    /** (Re)send the reset email; on success moves to the code step. */
    suspend fun sendForgot() {
        val ui = _ui.value.forgot ?: return
        // Busy blocks double sends. The countdown only blocks resends from the code step, while
        // the email step can always send.
        if (ui.busy || (ui.step == ForgotStep.Code && ui.resendLeftSec > 0)) return
        val email = ui.email.trim().lowercase()
        if (!AuthRules.EMAIL.matches(email)) {
            forgotUpdate { it.copy(error = "Enter a valid email address") }
            return
        }
        forgotUpdate { it.copy(busy = true, error = null, email = email) }
        when (val result = api.forgot(email)) {
            is ApiResult.Ok -> {
                val r = result.value
                forgotUpdate {
                    it.copy(
                        busy = false,
                        step = ForgotStep.Code,
                        code = "",
                        info = ForgotRules.sentMessage(email, r.expiresInSec),
                        resendLeftSec = r.resendInSec.coerceAtLeast(0),
                        devCode = r.devCode,
                        attemptsLeft = null,
                    )
                }
            }
            is ApiResult.Err -> forgotUpdate {
                it.copy(
                    busy = false,
                    error = ForgotRules.forgotError(result),
                    // A 429 tells us the wait; anything else keeps the current allowance.
                    resendLeftSec = if (result.status == 429) result.retryInSec ?: it.resendLeftSec else it.resendLeftSec,
                )
            }
            ApiResult.Offline -> forgotUpdate {
                it.copy(busy = false, error = "No internet connection. Check it and try again.")
            }
        }
    }

    /**
     * Resets the password with the emailed code, then signs in with the new password.
     * When the reset worked but the sign-in didn't, the form asks to sign in by hand.
     * A code error clears the code field and shows the remaining attempts.
     */
    suspend fun submitReset() {
        val ui = _ui.value.forgot ?: return
        if (ui.busy) return
        val invalid = ForgotRules.validateReset(ui.code, ui.newPassword, ui.confirm)
        if (invalid != null) {
            forgotUpdate { it.copy(error = invalid) }
            return
        }
        forgotUpdate { it.copy(busy = true, error = null) }
        when (val result = api.reset(ui.email, ui.code, ui.newPassword)) {
            is ApiResult.Err -> forgotUpdate {
                it.copy(
                    busy = false,
                    error = ForgotRules.resetError(result),
                    attemptsLeft = result.attemptsLeft,
                    // A code error clears the field.
                    code = if (ForgotRules.isCodeError(result)) "" else it.code,
                )
            }
            ApiResult.Offline -> forgotUpdate {
                it.copy(busy = false, error = "No internet connection. Check it and try again.")
            }
            is ApiResult.Ok -> {
                // Sign in right away with the new password; the server's account email wins if given.
                val account = result.value.ifBlank { ui.email }.lowercase()
                // The forgot screen closes before the sign-in call, so forgotUpdate is a no-op
                // from here on. The new password is put in the sign-in form so a manual retry uses
                // it.
                _ui.update {
                    it.copy(
                        email = account,
                        password = ui.newPassword,
                        confirm = "",
                        forgot = null,
                        error = null,
                        stage = PasswordStage.Busy,
                        registering = false,
                    )
                }
                // The reset already succeeded, so neither failure below reopens the forgot screen.
                when (val logged = api.login(account, ui.newPassword)) {
                    is ApiResult.Ok -> finish(logged.value)
                    is ApiResult.Err -> _ui.update {
                        it.copy(
                            stage = PasswordStage.Edit,
                            error = "Your password is changed. Tap Sign in to continue with the new password.",
                        )
                    }
                    // Same message as an Err: the password stays filled in, so tapping Sign in
                    // retries with it.
                    ApiResult.Offline -> _ui.update {
                        it.copy(
                            stage = PasswordStage.Edit,
                            error = "Your password is changed. Tap Sign in to continue with the new password.",
                        )
                    }
                }
            }
        }
    }

    private suspend fun finish(login: LoginResult) {
        // A blank token is treated as a server fault. No session is saved, and restoredFromServer
        // keeps its earlier value.
        if (login.token.isBlank()) {
            _ui.update {
                it.copy(
                    stage = PasswordStage.Edit,
                    error = "Study Buddy's server had a problem. Try again soon.",
                )
            }
            return
        }
        // The session is stored before the bridge runs its post-login work.
        sessions.save(StoredSession(login.token, login.familyId, login.email, login.expiresAt))
        // Runs after the save, and its result is set only here, on a successful sign-in.
        restoredFromServer = family.afterLogin(login.familyId)
        // Credentials are cleared only on Done, and the email is kept.
        _ui.update { it.copy(stage = PasswordStage.Done, password = "", confirm = "", error = null) }
    }
}
