/*
 * Stores eight state values, ten callbacks and two int values, and passes all of them to
 * parentScreenLambda16 each time it is invoked with a Composer and an int. All fields are vals, so
 * every invocation hands over the same references captured at construction, not later values from
 * the caller.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

class ParentScreensKtLambda16(
    val canDelete: Boolean, val deletePrompt: String,
    val disputeState: String, val latestDisputeClosure: String,
    val myDispute: String, val pinChange: Boolean,
    val pinSetupError: Boolean, val dailyCalmReport: Boolean,
    val kidAvatar: () -> Unit, val onDisputeText: (String) -> Unit,
    val onConfirmDisputeClosed: (String) -> Unit,
    val onPinChangeStart: () -> Unit, val onPinSetupCancel: () -> Unit,
    val onSetupPin: () -> Unit, val onSetupDeleteConfirm: () -> Unit,
    val setupDeleteConfirm: () -> Unit, val changeDeletePin: () -> Unit,
    val onDailyCalmReportChange: () -> Unit,
    val changed: Int, val changed1: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * Twenty stored values go first, then p0 and p1, for twenty-two arguments in all. A new field
   * must go into the matching position both here and in the target's parameter list, because
   * several neighbours share a type.
   */
  public override fun invoke(p0: Composer?, p1: Int) {
    parentScreenLambda16(canDelete, deletePrompt, disputeState, latestDisputeClosure, myDispute,
        pinChange, pinSetupError, dailyCalmReport, kidAvatar, onDisputeText, onConfirmDisputeClosed,
        onPinChangeStart, onPinSetupCancel, onSetupPin, onSetupDeleteConfirm, setupDeleteConfirm,
        changeDeletePin, onDailyCalmReportChange, changed, changed1, p0, p1)
  }
}
