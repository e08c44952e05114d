/*
 * Stores an int, two labels, an ownership flag and five callbacks, and calls parentScreenLambda6
 * with them whenever it is invoked with a Composer and an int.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

class ParentScreensKtLambda6(
    val allowed: Int, val dailyLabel: String, val sessionLabel: String,
    val isOwner: Boolean, val onDailyChange: (String) -> Unit, val onRemove: () -> Unit,
    val onSessionChange: (String) -> Unit, val onAdd: () -> Unit,
    val onAdultHelpChange: () -> Unit, val changed: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * This class carries only one changed value, with no changed1 or default, so the target takes
   * twelve arguments.
   */
  public override fun invoke(p0: Composer?, p1: Int) {
    parentScreenLambda6(allowed, dailyLabel, sessionLabel, isOwner, onDailyChange, onRemove,
        onSessionChange, onAdd, onAdultHelpChange, changed, p0, p1)
  }
}
