/*
 * Lays out one equal-weight stat tile per label and value pair derived from the totals.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.ralmeza.studybuddy.kirti.InsightsRules
import com.ralmeza.studybuddy.kirti.KInsightTotals

@Composable
internal fun FlowRowScope.P13InsightsTiles(totals: KInsightTotals) {
    // Tile i takes colour i modulo the palette size, so colours repeat when there are more tiles
    // than colours.
    InsightsRules.tiles(totals).forEachIndexed { i, (label, value) ->
        StatTile(
            label = label,
            value = value,
            color = PASTEL_BARS[i % PASTEL_BARS.size],
            modifier = Modifier.weight(1f).testTag("p13-tile-$i"),
        )
    }
}
