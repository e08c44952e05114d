/*
 * Places two tiles weighted 1f in the caller's row, so they share its free space evenly: a mint
 * star tile that calls onGame and a peach play tile that calls onSong. The tiles hold no state,
 * and each tap goes straight to its callback.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
internal fun RowScope.C22AdventureTiles(
    onGame: () -> Unit,
    onSong: () -> Unit
) {
    Tile(
        title = "Piece party",
        desc = "Maths game",
        icon = SbIcon.STAR,
        bg = BrandTokens.mint,
        modifier = Modifier.weight(1f),
        onClick = onGame
    )
    Tile(
        title = "Seed song",
        desc = "Sing along",
        icon = SbIcon.PLAY,
        bg = BrandTokens.peach,
        modifier = Modifier.weight(1f),
        onClick = onSong
    )
}
