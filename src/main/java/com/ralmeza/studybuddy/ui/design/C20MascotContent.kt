/*
 * Shows the given mascot in a MascotStage at a fixed 220dp stage size.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.data.Mascot

@Composable
internal fun C20MascotContent(mascot: Mascot) {
    MascotStage(mascot, stageSize = 220.dp)
}
