/*
 * Shows a single privacy toggle for keeping audio recordings, bound to the keepAudio value this
 * row was built with.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class P20PrivacyKeepAudioRow(
    private val keepAudio: Boolean,
    private val onKeepAudio: (Boolean) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        ToggleRow(
            label = "Keep audio recordings",
            sublabel = if (keepAudio) "On: audio kept for 30 days." else "Off: audio deleted after transcription.",
            on = keepAudio,
            onChange = onKeepAudio,
        )
    }
}
