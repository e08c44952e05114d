/*
 * Holds one immutable sign-in screen state; the defaults start at EnterEmail with empty fields, no
 * error and resendInSec 0.
 */
package com.ralmeza.studybuddy.account

data class EmailSignInUi(
    val email: String = "",
    val code: String = "",
    val stage: EmailSignInStage = EmailSignInStage.EnterEmail,
    val error: String? = null,
    val resendInSec: Int = 0,
)
