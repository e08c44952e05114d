/*
 * Shows the welcome jingle switch in a column, taking its on state from the family state and
 * passing changes to the model's setJingle. Reading family.value here makes the row recompose when
 * that state changes.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralmeza.studybuddy.AppViewModel
import com.ralmeza.studybuddy.data.FamilyState

internal class FamilyAccountFeatureJingleToggle(
    private val model: AppViewModel,
    private val family: State<FamilyState>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val jingleOn = family.value.jingleOn
        ToggleRow(
            "Welcome jingle",
            "A short tune when Study Buddy opens",
            jingleOn,
            model::setJingle,
        )
    }
}
