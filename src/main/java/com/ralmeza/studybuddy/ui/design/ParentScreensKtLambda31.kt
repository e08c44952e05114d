/*
 * Captures six strings, a list, a flag, four plain callbacks, a storage label and one composable
 * content slot, and replays them to parentScreenLambda31 whenever it is invoked with a Composer
 * and an int.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class ParentScreensKtLambda31(
    val childEmail: String, val codeLink: String, val inviteUrl: String,
    val inviteEmail: String, val inviteTitle: String, val myEmail: String,
    val onlyLinkedClassroom: List<String>, val calendarShort: Boolean,
    val addCalendarCode: () -> Unit, val invite: () -> Unit,
    val addSources: () -> Unit, val parentStorageLabel: String,
    val addClassroom: () -> Unit, val classWatchForm: @Composable () -> Unit,
    val changed: Int, val changed1: Int, val default: Int
) : Function2<Composer?, Int, Unit> {
  public override fun invoke(p0: Composer?, p1: Int) {
    parentScreenLambda31(childEmail, codeLink, inviteUrl, inviteEmail, inviteTitle, myEmail,
        onlyLinkedClassroom, calendarShort, addCalendarCode, invite, addSources, parentStorageLabel,
        addClassroom, classWatchForm, changed, changed1, default, p0, p1)
  }
}
