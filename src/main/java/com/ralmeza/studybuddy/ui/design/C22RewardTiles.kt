/*
 * Places two tiles weighted 1f in the caller's row, so they share its free space evenly: a lilac
 * star tile that calls onWardrobe and a butter book tile that calls onRewards. The tiles keep no
 * state, and each tap is handed straight to its callback.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
internal fun RowScope.C22RewardTiles(
    onWardrobe: () -> Unit,
    onRewards: () -> Unit
) {
    Tile(
        title = "Dress Buddy",
        desc = "Your wardrobe",
        icon = SbIcon.STAR,
        bg = BrandTokens.lilac,
        modifier = Modifier.weight(1f),
        onClick = onWardrobe
    )
    Tile(
        title = "My rewards",
        desc = "Little celebrations",
        icon = SbIcon.BOOK,
        bg = BrandTokens.butter,
        modifier = Modifier.weight(1f),
        onClick = onRewards
    )
}
