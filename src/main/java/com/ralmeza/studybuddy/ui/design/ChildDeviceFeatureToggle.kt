/*
 * Shows a switch that pins this device to one child, reading family state and writing changes
 * through the app view model.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralmeza.studybuddy.AppViewModel
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.FamilyState

@Composable
internal fun ColumnScope.ChildDeviceFeatureToggle(
    child: ChildProfile,
    app: AppViewModel,
    familyState: State<FamilyState>
) {
    // On only when child-only mode is set for this child; a device pinned to a sibling shows off
    // here.
    val childOnly = familyState.value.let { it.childOnlyMode && it.childOnlyChildId == child.id }
    ToggleRow("Only child login on this device",
        if (childOnly) "This device opens straight into ${child.name}'s space."
        else "Make this ${child.name}'s own device.",
        childOnly) { on -> if (on) app.setChildOnly(child.id) else app.clearChildOnly() }
}
