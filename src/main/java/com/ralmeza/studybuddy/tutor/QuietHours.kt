package com.ralmeza.studybuddy.tutor

import java.time.LocalTime

/** Pure "are we inside the quiet-hours window?" logic. */
object QuietHours {

    /** True when [now] falls inside [start, end), handling a window that wraps midnight. */
    fun isQuiet(now: LocalTime, start: LocalTime, end: LocalTime): Boolean {
        // Equal start and end means an empty window that is never quiet.
        return if (start <= end) {
            now >= start && now < end
        } else {
            // Wrapping window, e.g. 21:00–07:00: both 23:00 and 06:00 are quiet.
            now >= start || now < end
        }
    }
}
