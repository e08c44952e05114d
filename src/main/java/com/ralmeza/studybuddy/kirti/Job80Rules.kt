package com.ralmeza.studybuddy.kirti

import kotlin.math.roundToInt

/** Pure rules for the session's voice panel, buddy bubble and question thumbnail, free of UI code. */
object Job80Rules {

    /** The buddy's bubble: what is being said now, else the open question's text, else nothing. */
    fun buddyLine(caption: String, questionText: String?): String =
        caption.ifBlank { questionText.orEmpty() }

    /** The voice panel for the session's current phase. Paused wins over muted, muted over the phase. */
    fun panel(
        phase: KirtiPhase,
        muted: Boolean,
        volume: Float,
        level: Float,
        canRepeat: Boolean,
        inSession: Boolean,
        teacher: String,
        stage: String?,
    ): VoicePanelState {
        val mode = when {
            phase == KirtiPhase.PAUSED -> PanelMode.PAUSED
            muted -> PanelMode.MUTED
            phase == KirtiPhase.SPEAKING -> PanelMode.SPEAKING
            phase == KirtiPhase.LISTENING -> PanelMode.LISTENING
            phase == KirtiPhase.THINKING || phase == KirtiPhase.LOADING -> PanelMode.THINKING
            else -> PanelMode.IDLE
        }
        val status = when (mode) {
            PanelMode.PAUSED -> "Paused"
            PanelMode.MUTED -> "$teacher is muted. Read the words on the screen."
            PanelMode.SPEAKING -> "$teacher is talking…"
            PanelMode.LISTENING -> "$teacher is listening…"
            PanelMode.THINKING -> "$teacher is thinking…"
            PanelMode.IDLE -> if (stage == "write") "Write your answer on your paper." else "Tap the mic or type your answer."
        }
        return VoicePanelState(
            mode = mode,
            status = status,
            muted = muted,
            volume = volume,
            level = level,
            canRepeat = canRepeat,
            canPause = inSession && phase != KirtiPhase.PAUSED,
            paused = phase == KirtiPhase.PAUSED,
        )
    }

    /** One press of the quieter/louder buttons: a tenth at a time, never below 10% or above 100%. */
    fun stepVolume(volume: Float, up: Boolean): Float =
        (((volume * 10).roundToInt() + if (up) 1 else -1) / 10f).coerceIn(0.1f, 1f)

    /** Volume as a whole percent, e.g. 0.35 gives 35. */
    fun volumePercent(volume: Float): Int = (volume.coerceIn(0f, 1f) * 100).roundToInt()

    /** What a screen reader says for the voice indicator. */
    fun indicatorLabel(s: VoicePanelState): String = when (s.mode) {
        PanelMode.LISTENING -> "Listening"
        PanelMode.SPEAKING -> "Speaking"
        PanelMode.MUTED -> "Muted"
        PanelMode.THINKING -> "Thinking"
        PanelMode.PAUSED -> "Paused"
        PanelMode.IDLE -> "Ready"
    }

    /** The question's region in pixels of a width×height page as x, y, width, height; null when none fits. */
    fun cropRect(region: KRegion?, width: Int, height: Int): IntArray? {
        val r = Job79Rules.validRegion(region) ?: return null
        if (width < 1 || height < 1) return null
        val x = (r.x * width).roundToInt().coerceIn(0, width - 1)
        val y = (r.y * height).roundToInt().coerceIn(0, height - 1)
        val w = (r.w * width).roundToInt().coerceAtMost(width - x)
        val h = (r.h * height).roundToInt().coerceAtMost(height - y)
        return if (w < 1 || h < 1) null else intArrayOf(x, y, w, h)
    }
}
