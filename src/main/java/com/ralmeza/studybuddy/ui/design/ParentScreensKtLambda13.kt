/*
 * Keeps a DeleteChildUi with seven callbacks, a message and a busy flag, and hands them all to
 * parentScreenLambda13 on each invoke with a Composer and an int.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer
import com.ralmeza.studybuddy.account.DeleteChildUi

class ParentScreensKtLambda13(
    val ui: DeleteChildUi, val onExcuseKidChange: (String) -> Unit,
    val onExcuseDetailChange: () -> Unit, val onFrankToggle: () -> Unit,
    val onExpiryChange: (String) -> Unit, val onSubmit: () -> Unit,
    val onTeacherLink: () -> Unit, val onClassWatchToggle: () -> Unit,
    val message: String, val busy: Boolean, val changed: Int, val default: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * Arguments are matched by position. Five callbacks share the type () -> Unit, so reordering the
   * fields or this call would still compile but would wire the wrong action.
   */
  public override fun invoke(p0: Composer?, p1: Int) {
    parentScreenLambda13(ui, onExcuseKidChange, onExcuseDetailChange, onFrankToggle,
        onExpiryChange, onSubmit, onTeacherLink, onClassWatchToggle, message, busy, changed,
        default, p0, p1)
  }
}
