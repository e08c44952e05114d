/*
 * Lays out two equally weighted text links side by side in the enclosing row, one that calls onPdf
 * and one that calls onImage.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class CaptureHomeworkLinks(private val onPdf: () -> Unit, private val onImage: () -> Unit) {
    @Composable
    fun RowScope.invoke() {
        TextLink("Choose PDF", Modifier.weight(1f), false, onClick = onPdf)
        TextLink("Add image", Modifier.weight(1f), onClick = onImage)
    }

}
