/*
 * Drives an email sign-in with a one-time code through the stages EnterEmail, EnterCode, Verifying
 * and Done, publishing every change as an immutable EmailSignInUi on a StateFlow. submitEmail and
 * resend both go through requestCode, which calls api.startEmail and sets an absolute resend
 * deadline. submitCode sends the code with the device family id, saves the returned session and
 * then runs family.afterLogin. The countdown shown to the user only moves when tick or requestCode
 * runs, so the UI has to call tick periodically.
 */
package com.ralmeza.studybuddy.account

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

// Email login with a one-time code, followed by the family restore step.
class EmailLoginController(
  private val api: AccountApi,
  private val sessions: AccountSessions,
  private val family: FamilyBridge,
  private val now: () -> Long = System::currentTimeMillis,
  // when set, the dev code returned by the backend is put into the code field.
  private val prefillDevCode: Boolean = false,
) {
  private val _ui = MutableStateFlow(EmailSignInUi())
  val ui: StateFlow<EmailSignInUi> = _ui

  /**
   * Resend deadline in epoch milliseconds; 0 means no wait.
   */
  private var resendAt = 0L
  /**
   * Holds the result of family.afterLogin from the last successful verification and stays false
   * until one happens.
   */
  var restoredFromServer: Boolean = false
    private set

  fun onEmailChange(email: String) {
    _ui.update { it.copy(email = email.trim(), error = null) }
  }

  fun onCodeChange(code: String) {
    // Keeps only the first six digits, so "12-34 5678" becomes "123456".
    _ui.update { it.copy(code = code.filter(Char::isDigit).take(6), error = null) }
  }

  fun changeEmail() {
    _ui.update { it.copy(stage = EmailSignInStage.EnterEmail, code = "", error = null) }
  }

  fun tick() {
    _ui.update { it.copy(resendInSec = secondsLeft()) }
  }

  /**
   * Rounds up to whole seconds: with 1,001 ms left, (1001 + 999) / 1000 gives 2, and a passed
   * deadline clamps to 0.
   */
  private fun secondsLeft(): Int = ((resendAt - now() + 999) / 1000).toInt().coerceAtLeast(0)

  suspend fun submitEmail() {
    val email = _ui.value.email.lowercase()
    if (!EMAIL.matches(email)) {
      _ui.update { it.copy(error = "Enter a valid email address") }
      return
    }
    requestCode(email)
  }

  suspend fun resend() {
    // Calls during the countdown are ignored, and the email reused here was already stored
    // lowercased by requestCode.
    if (secondsLeft() > 0) return
    requestCode(_ui.value.email.lowercase())
  }

  private suspend fun requestCode(email: String) {
    when (val r = api.startEmail(email)) {
      is ApiResult.Ok -> {
        // Turns the server's relative wait into a deadline, so 30 s means now plus 30,000 ms.
        resendAt = now() + r.value.resendInSec * 1000L
        _ui.update {
          it.copy(
            email = email, stage = EmailSignInStage.EnterCode, error = null,
            resendInSec = secondsLeft(),
            code = if (prefillDevCode) r.value.devCode ?: "" else "",
          )
        }
      }
      is ApiResult.Err -> {
        // Only errors that carry retryInSec move the deadline; otherwise the earlier one stays.
        if (r.retryInSec != null) resendAt = now() + r.retryInSec * 1000L
        _ui.update { it.copy(error = friendly(r), resendInSec = secondsLeft()) }
      }
      ApiResult.Offline -> _ui.update { it.copy(error = OFFLINE) }
    }
  }

  suspend fun submitCode() {
    val s = _ui.value
    // Once the stage is Verifying, repeated submits return here until the request finishes.
    if (s.stage != EmailSignInStage.EnterCode) return
    if (s.code.length != 6) {
      _ui.update { it.copy(error = "Enter the 6-digit code from the email") }
      return
    }
    _ui.update { it.copy(stage = EmailSignInStage.Verifying, error = null) }
    val fid = family.deviceFamilyId()
    when (val r = api.verifyEmail(s.email, s.code, fid)) {
      is ApiResult.Ok -> {
        val v = r.value
        // The session is persisted before the family step, and restoredFromServer records what
        // that step reports.
        sessions.save(StoredSession(v.token, v.familyId, v.email, v.expiresAt))
        restoredFromServer = family.afterLogin(v.familyId)
        _ui.update { it.copy(stage = EmailSignInStage.Done, code = "", error = null) }
      }
      is ApiResult.Err -> {
        _ui.update {
          it.copy(
            error = friendly(r), stage = EmailSignInStage.EnterCode,
            // a rate limit clears the entered code.
            code = if (r.status == 429) "" else it.code,
          )
        }
      }
      ApiResult.Offline -> _ui.update {
        it.copy(error = OFFLINE, stage = EmailSignInStage.EnterCode)
      }
    }
  }

  companion object {
    /**
     * Requires exactly one @, no whitespace and a dot with text on both sides after the @.
     */
    private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    const val OFFLINE = "No internet connection. Check it and try again."

    // Turns an API error into a message for the user.
    fun friendly(e: ApiResult.Err): String = when {
      (e.attemptsLeft ?: 0) > 0 ->
        "That code is not right. ${e.attemptsLeft} " + (if (e.attemptsLeft == 1) "try" else "tries") + " left."
      // The check order matters: a positive attemptsLeft wins even on a 429, so attemptsLeft 1
      // reads "1 try left".
      e.status == 429 && e.message.contains("attempts") ->
        "Too many tries. Ask for a new code."
      // A 429 with retryInSec 45 shows "Please wait 45 s", while 90 falls through to the generic
      // message below.
      e.status == 429 && e.retryInSec != null && e.retryInSec <= 60 ->
        "Please wait ${e.retryInSec} s before asking again."
      e.status == 429 -> "Too many codes asked for. Try again in a few minutes."
      e.message.contains("expired") -> "That code has expired. Ask for a new one."
      e.message.contains("no active code") -> "Ask for a new code."
      e.status == 503 -> "We could not send the email right now. Try again soon."
      else -> e.message.replaceFirstChar { it.uppercase() }
    }
  }
}
