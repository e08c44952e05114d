/*
 * Keeps six strings, a consent flag and six change callbacks, and forwards them with two int
 * values to parentScreenLambda2 whenever it is invoked with a Composer and an int.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

class ParentScreensKtLambda2(
    val childName: String, val childAge: String, val childGrade: String,
    val schoolName: String, val interests: String, val schoolGoals: String,
    val dataConsent: Boolean, val onChildChange: (String) -> Unit,
    val onAgeChange: () -> Unit, val onGradeChange: () -> Unit,
    val onSchoolChange: (String) -> Unit, val onGoalsChange: () -> Unit,
    val onInterestsChange: () -> Unit,
    val changed: Int, val changed1: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * Only onChildChange and onSchoolChange take a String. The other four callbacks take no
   * argument, so the target receives them as plain () -> Unit values.
   */
  public override fun invoke(p0: Composer?, p1: Int) {
    parentScreenLambda2(childName, childAge, childGrade, schoolName, interests, schoolGoals,
        dataConsent, onChildChange, onAgeChange, onGradeChange, onSchoolChange, onGoalsChange,
        onInterestsChange, changed, changed1, p0, p1)
  }
}
