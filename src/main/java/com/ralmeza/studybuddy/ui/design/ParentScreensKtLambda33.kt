/*
 * Keeps the values, callbacks and avatar flag for choosing a child and passes them to
 * parentScreenLambda33 each time it is invoked with a Composer and an int.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

class ParentScreensKtLambda33(
    val childName: String, val kids: List<String>,
    val childAge: String, val childGrade: String,
    val onKidChange: (String) -> Unit, val onAgeChange: (String) -> Unit,
    val onGradeChange: (String) -> Unit,
    val onAvatarClick: () -> Unit, val onNext: () -> Unit,
    val onNoKid: () -> Unit, val avatarChosen: Boolean,
    val changed: Int, val changed1: Int, val default: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * changed, changed1 and default ride along after avatarChosen. The received Composer and int are
   * appended last.
   */
  public override fun invoke(p0: Composer?, p1: Int) {
    parentScreenLambda33(childName, kids, childAge, childGrade, onKidChange, onAgeChange,
        onGradeChange, onAvatarClick, onNext, onNoKid, avatarChosen, changed, changed1,
        default, p0, p1)
  }
}
