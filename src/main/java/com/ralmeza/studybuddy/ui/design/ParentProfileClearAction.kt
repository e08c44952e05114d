/*
 * Wraps the parent profile view model's clear call as a plain no-argument function value.
 */
package com.ralmeza.studybuddy.ui.design

import com.ralmeza.studybuddy.account.ParentProfileViewModel

internal class ParentProfileClearAction(private val viewModel: ParentProfileViewModel) : () -> Unit {
    override fun invoke() = viewModel.clear()
}
