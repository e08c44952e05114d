/*
 * Stores the values and callbacks for entering a parent email, including a composable presets
 * slot, and repeats the call to parentScreenLambda34 whenever it is invoked with a Composer and an
 * int.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class ParentScreensKtLambda34(
    val childName: String, val kids: List<String>,
    val message: String, val parentEmail: (String) -> Unit,
    val onParentEmailChange: (String) -> Unit, val onNext: () -> Unit,
    val onBack: () -> Unit, val onNoParent: () -> Unit, val errorText: String,
    val sending: Boolean?, val onParentMayCreate: () -> Unit,
    val createEmailPresets: @Composable () -> Unit, val changed: Int,
    val changed1: Int, val default: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * sending is a nullable Boolean, so null reaches the target as well as true and false.
   * parentEmail and onParentEmailChange share the type (String) -> Unit, so swapping them would
   * compile silently.
   */
  public override fun invoke(p0: Composer?, p1: Int) {
    parentScreenLambda34(childName, kids, message, parentEmail, onParentEmailChange, onNext, onBack,
        onNoParent, errorText, sending, onParentMayCreate, createEmailPresets, changed, changed1,
        default, p0, p1)
  }
}
