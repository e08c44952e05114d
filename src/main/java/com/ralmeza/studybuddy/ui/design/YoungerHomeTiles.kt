/*
 * Places two equal-width tiles, "My Day" and "More", into a caller's Row. Each weight(1f) halves
 * the row width, and a tap calls the matching callback.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralmeza.studybuddy.ui.BrandTokens

internal class YoungerHomeTiles(
    private val onMyDay: () -> Unit,
    private val onMore: () -> Unit,
) {
    @Composable
    operator fun RowScope.invoke() {
        Tile("My Day", null, SbIcon.CLOCK, BrandTokens.mint, false, Modifier.weight(1f), onMyDay)
        Tile("More", null, SbIcon.STAR, BrandTokens.lilac, false, Modifier.weight(1f), onMore)
    }
}
