package com.ralmeza.studybuddy.ui

import kotlin.math.sin

/**
 * Pure logic for the voice waveform: turns a raw RMS reading (mapped from
 * -2..10 dB) into 0..1 bar heights that animate with a phase input.
 */
object WaveformModel {

    private const val RMS_MIN = -2f
    private const val RMS_MAX = 10f
    private const val IDLE_FLOOR = 0.12f
    /**
     * Phase step in radians between neighbouring bars. Nine bars span 4.8 rad, less than one sine
     * period.
     */
    private const val BAR_SPACING = 0.6f

    /** Maps a raw RMS dB value onto 0..1, clamped. */
    fun normalizeRms(rmsdB: Float): Float =
        ((rmsdB - RMS_MIN) / (RMS_MAX - RMS_MIN)).coerceIn(0f, 1f)

    /**
     * Returns [barCount] bar heights in 0..1, all >= [IDLE_FLOOR] so the waveform
     * never fully collapses while "listening". [amplitude] (0..1) scales the
     * swell on top of a smooth sine pattern offset by [phase] radians.
     */
    fun bars(amplitude: Float, barCount: Int = DEFAULT_BARS, phase: Float = 0f): List<Float> {
        val clamped = amplitude.coerceIn(0f, 1f)
        return (0 until barCount).map { i ->
            val wave = (sin(i * BAR_SPACING + phase) + 1f) / 2f
            // Amplitude 0 gives a flat row at 0.12, and amplitude 1 at a wave peak gives 0.12 +
            // 0.88 = 1.
            val height = IDLE_FLOOR + (wave * clamped * (1f - IDLE_FLOOR))
            height.coerceIn(0f, 1f)
        }
    }

    const val DEFAULT_BARS = 9
}
