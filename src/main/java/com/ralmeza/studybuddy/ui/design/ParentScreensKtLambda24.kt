/*
 * Captures a set of codes, several strings and flags, eight callbacks and three int values, and
 * hands them to parentScreenLambda24 whenever it is invoked with a Composer and an int. The call
 * order follows the constructor, so both must change together.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

class ParentScreensKtLambda24(
    val linkCodes: Set<String>, val childEmail: String,
    val sharingOn: Boolean, val braveLearningExcuse: String,
    val selfExcuseWhen: (String) -> Unit, val selfExcuseStartDate: () -> Unit,
    val pinChange: (String) -> Unit, val selfExcuseEndDate: () -> Unit,
    val selfExcuseEndTime: () -> Unit, val ownerDeleteConfirm: Boolean,
    val pinCurrent: String, val pinConfirm: (String) -> Unit,
    val onDeletePin: () -> Unit, val onClearPin: () -> Unit,
    val junkEmailHeader: String, val changed: Int, val changed1: Int,
    val default: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * linkCodes arrives as a Set, so the target never sees the same code twice. changed, changed1
   * and default pass through untouched just ahead of p0 and p1.
   */
  public override fun invoke(p0: Composer?, p1: Int) {
    parentScreenLambda24(linkCodes, childEmail, sharingOn, braveLearningExcuse, selfExcuseWhen,
        selfExcuseStartDate, pinChange, selfExcuseEndDate, selfExcuseEndTime, ownerDeleteConfirm,
        pinCurrent, pinConfirm, onDeletePin, onClearPin, junkEmailHeader, changed, changed1,
        default, p0, p1)
  }
}
