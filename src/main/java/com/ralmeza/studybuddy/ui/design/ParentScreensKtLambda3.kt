/*
 * Stores the inputs and callbacks for an invite step and passes them, with two int values, to
 * parentScreenLambda3 each time it is invoked with a Composer and an int. Nothing is computed. The
 * class only fixes the values and their order for a repeatable call.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

class ParentScreensKtLambda3(
    val codeLink: String, val inviteUrl: Int, val onInviteEmailChange: (String) -> Unit,
    val inviteTitle: List<String>, val onBack: () -> Unit,
    val onInviteUrlChange: (String) -> Unit, val onInviteTitleChange: (String) -> Unit,
    val rememberScroll: Int, val selectedIndex: Int, val scroll: Boolean,
    val dataConsent: Boolean, val onCode: String,
    val onSendInvite: () -> Unit, val offEmail: String,
    val onSendTeacherWelcome: () -> Unit, val sending: Boolean,
    val onChildChange: (String) -> Unit, val onConsentChange: () -> Unit,
    val onConfirm: () -> Unit, val changed: Int, val changed1: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * Types, not names, decide what each slot carries. inviteUrl is an Int and onCode a String, so
   * the target must accept those types at positions two and twelve. Twenty-one stored values
   * precede p0 and p1.
   */
  public override fun invoke(p0: Composer?, p1: Int) {
    parentScreenLambda3(codeLink, inviteUrl, onInviteEmailChange, inviteTitle, onBack,
        onInviteUrlChange, onInviteTitleChange, rememberScroll, selectedIndex, scroll, dataConsent,
        onCode, onSendInvite, offEmail, onSendTeacherWelcome, sending, onChildChange,
        onConsentChange, onConfirm, changed, changed1, p0, p1)
  }
}
