/*
 * Holds the immutable state of the forgot-password wizard and derives which actions are enabled,
 * each blocked while busy.
 */
package com.ralmeza.studybuddy.account

/** State-machine UI for the “Forgot password” wizard. */
data class ForgotUi(
  val step: ForgotStep = ForgotStep.Email,
  val email: String = "",
  val code: String = "",
  val newPassword: String = "",
  val confirm: String = "",
  val showPassword: Boolean = false,
  val busy: Boolean = false,
  val error: String? = null,
  val info: String? = null,
  val resendLeftSec: Int = 0,
  val devCode: String? = null,
  val attemptsLeft: Int? = null,
) {
  val canSend: Boolean get() = !busy && email.isNotBlank()
  /**
   * Zero or less means the resend countdown has run out.
   */
  val canResend: Boolean get() = !busy && resendLeftSec <= 0
  /**
   * The code must have exactly ForgotRules.CODE_LEN characters, while the password and
   * confirmation only need to be non-empty; whether they match is not checked here.
   */
  val canReset: Boolean get() = !busy && code.length == ForgotRules.CODE_LEN && newPassword.isNotEmpty() && confirm.isNotEmpty()
}
