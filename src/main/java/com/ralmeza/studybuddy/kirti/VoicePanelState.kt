/*
 * Immutable voice panel snapshot; every field except mode and status has a default, so callers
 * pass only what differs.
 */
package com.ralmeza.studybuddy.kirti

data class VoicePanelState(
    val mode: PanelMode,
    val status: String,
    val muted: Boolean = false,
    val volume: Float = 1f,
    val level: Float = 0f,
    val canRepeat: Boolean = false,
    val canPause: Boolean = false,
    val paused: Boolean = false,
)
