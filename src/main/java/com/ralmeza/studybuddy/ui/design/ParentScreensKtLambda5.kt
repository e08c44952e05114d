/*
 * Carries a loading flag, a list of ParentCapture items, an ownership flag, nine callbacks and an
 * empty-list hint, and forwards them to parentScreenLambda5 on each invoke with a Composer and an
 * int.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composer

class ParentScreensKtLambda5(
    val loading: Boolean, val onOpenPhoto: (ParentCapture) -> Unit,
    val inviteUrl: List<ParentCapture>, val isOwner: Boolean,
    val onRequestDelete: (ParentCapture) -> Unit, val onOpenShared: () -> Unit,
    val rememberScroll: () -> Unit, val onMarkAllSeen: () -> Unit,
    val onAllowDelete: () -> Unit, val onClearPhoto: () -> Unit,
    val onFrankExcuse: () -> Unit, val emptyHint: String, val changed: Int,
    val changed1: Int, val default: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * inviteUrl holds the List<ParentCapture>. onOpenPhoto and onRequestDelete each take one
   * ParentCapture, and rememberScroll is a no-argument callback rather than a state value.
   */
  public override fun invoke(p0: Composer?, p1: Int) {
    parentScreenLambda5(loading, onOpenPhoto, inviteUrl, isOwner, onRequestDelete, onOpenShared,
        rememberScroll, onMarkAllSeen, onAllowDelete, onClearPhoto, onFrankExcuse, emptyHint,
        changed, changed1, default, p0, p1)
  }
}
