/*
 * Draws n action-tinted star icons into the caller's flow row, which wraps them across lines; n of
 * zero or below draws none.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
internal fun FlowRowScope.C23StarRow(n: Int) {
    // One 26dp line-icon star per count.
    repeat(n) { LineIcon(SbIcon.STAR, size = 26.dp, tint = BrandTokens.action) }
}
