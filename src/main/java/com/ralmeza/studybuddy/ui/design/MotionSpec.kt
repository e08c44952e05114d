/*
 * Central table of animation durations, offsets and scale factors. The duration() function returns
 * 0 for any time when reduced motion is on.
 */
package com.ralmeza.studybuddy.ui.design

/** Motion timing constants; durations are in milliseconds. */
object MotionSpec {
    const val ENTRY_MS = 240; const val ENTRY_OFFSET_DP = 8
    const val TAP_DOWN_MS = 100
    const val TAP_UP_MS = 140
    /**
     * A factor below 1, so 0.98 shrinks by 2%.
     */
    const val TAP_SCALE = 0.98f
    const val NAV_MS = 220; const val NAV_OFFSET_DP = 16
    const val NAV_REDUCED_MS = 100
    const val SHEET_MS = 240
    const val STATUS_MS = 160
    const val BADGE_POP_MS = 280
    const val BUDDY_ACK_MS = 600
    const val HALO_MS = 1200; const val HALO_SCALE = 1.04f
    const val HINT_REVEAL_MS = 180
    const val BREAK_CYCLE_MS = 4000
    const val SHUTTER_MS = 120
    const val SNAP_MS = 200
    /**
     * CONFETTI_PIECES is a count rather than a duration.
     */
    const val CONFETTI_PIECES = 10; const val CONFETTI_MAX_MS = 900
    /** With reduced motion every duration collapses to 0. */
    fun duration(ms: Int, reduced: Boolean): Int = if (reduced) 0 else ms
}
