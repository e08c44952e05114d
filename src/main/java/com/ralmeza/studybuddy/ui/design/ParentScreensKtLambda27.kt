/*
 * Bundles seven account and calendar values, eleven callbacks and three int values, and forwards
 * them to parentScreenLambda27 on every invoke with a Composer and an int. No callback runs here.
 * Each one is only handed on for the target to call later.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

class ParentScreensKtLambda27(
    val myEmail: String, val calendarLabels: List<String>,
    val accountId: String, val linkCodes: List<String>,
    val addCalendarCode: Boolean, val onCopiedMessage: (String) -> Unit,
    val onAddCalendarCodeChange: () -> Unit, val onAddCalendarLabelChange: () -> Unit,
    val onSourceSelect: () -> Unit, val onSourceRefresh: () -> Unit,
    val addClassLabel: String, val onAddClassCode: () -> Unit,
    val onAdd: () -> Unit, val onClear: () -> Unit,
    val onSourceClear: (String, String) -> Unit, val onlyLinkedClassroom: List<String>,
    val sources: (String) -> Unit, val onCount: (String, Int) -> Unit,
    val changed: Int, val changed1: Int, val default: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * Twenty-one stored values go first, then p0 and p1. onSourceClear takes two strings and onCount
   * a string and an int. Those arguments are supplied wherever the target calls them, not from
   * anything stored here.
   */
  public override fun invoke(p0: Composer?, p1: Int) {
    parentScreenLambda27(myEmail, calendarLabels, accountId, linkCodes, addCalendarCode,
        onCopiedMessage, onAddCalendarCodeChange, onAddCalendarLabelChange, onSourceSelect,
        onSourceRefresh, addClassLabel, onAddClassCode, onAdd, onClear, onSourceClear,
        onlyLinkedClassroom, sources, onCount, changed, changed1, default, p0, p1)
  }
}
