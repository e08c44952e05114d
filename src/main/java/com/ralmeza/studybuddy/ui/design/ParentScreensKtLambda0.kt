/*
 * Holds every argument for one call to parentScreenSettings and repeats that call each time it is
 * invoked with a Composer and an int, so the caller does not have to rebuild the argument list.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

class ParentScreensKtLambda0(
    val kid: String, val email: String, val message: String,
    val teacher: List<Pair<Long, String>>, val busy: Boolean,
    val canDelete: Boolean, val deletePrompt: String,
    val isOwner: Boolean, val accountId: String, val onBack: () -> Unit,
    val onInvite: (String) -> Unit, val onSignOut: () -> Unit,
    val onEnroll: () -> Unit, val onDeleteAccount: () -> Unit,
    val changed: Int, val changed1: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * Passes the sixteen stored values in constructor order, then the received Composer and int.
   * changed and changed1 go through untouched beside p1.
   */
  public override fun invoke(p0: Composer?, p1: Int) {
    parentScreenSettings(kid, email, message, teacher, busy, canDelete, deletePrompt, isOwner,
        accountId, onBack, onInvite, onSignOut, onEnroll, onDeleteAccount, changed, changed1,
        p0, p1)
  }
}
