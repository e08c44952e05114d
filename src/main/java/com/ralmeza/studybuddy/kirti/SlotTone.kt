package com.ralmeza.studybuddy.kirti

/**
 * The color-meaning language for a diagram's balloons: each tone has one meaning.
 */
enum class SlotTone {
    /** Balls you HAVE. */
    HAVE,
    /** Balls you ADD. */
    ADD,
    /** Balls you TAKE / pop. */
    TAKE,
    /** The second group. */
    SECOND,
}
