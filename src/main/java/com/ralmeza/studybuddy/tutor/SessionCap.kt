package com.ralmeza.studybuddy.tutor

/**
 * Session length limit: 5–25 min, default 10 or 15 by school class.
 * A parent setting overrides the default.
 */
object SessionCap {
    /**
     * Parent settings are clamped too, e.g. 40 becomes 25 and 0 becomes 5.
     */
    const val MIN_MINUTES = 5
    const val MAX_MINUTES = 25

    /** The effective limit: the parent's value, else the class default, clamped to [5, 25]. */
    fun effectiveMinutes(schoolClass: Int, parentSetting: Int?): Int =
        (parentSetting ?: defaultMinutes(schoolClass)).coerceIn(MIN_MINUTES, MAX_MINUTES)

    /** Default limit (minutes) by school class. */
    fun defaultMinutes(schoolClass: Int): Int = if (schoolClass <= 2) 10 else 15
}
