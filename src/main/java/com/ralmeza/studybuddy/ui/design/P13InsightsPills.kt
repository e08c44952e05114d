package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composable

/** P13 child-switch pills; the selected child's pill is highlighted. */
@Composable
internal fun P13InsightsPills(
    ui: InsightsUi,
    onChild: (childId: String) -> Unit,
) {
    ui.children.forEach { (id, name) ->
        val selected = id == ui.selectedChildId
        // Each pill's lambda captures its own id; a null selectedChildId highlights no pill.
        Pill(
            label = name,
            selected = selected,
            onClick = { onChild(id) },
        )
    }
}
