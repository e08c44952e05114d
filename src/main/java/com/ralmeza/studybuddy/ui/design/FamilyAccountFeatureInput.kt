package com.ralmeza.studybuddy.ui.design

import com.ralmeza.studybuddy.account.ParentProfileViewModel

/** Passes typed text on to the profile view model. */
internal fun FamilyAccountFeatureInput(viewModel: ParentProfileViewModel): (String) -> Unit = viewModel::onInput
