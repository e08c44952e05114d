/*
 * Holds the string keys "pace" and "fixupThreshold" as shared constants.
 */
package com.ralmeza.studybuddy.kirti.ui

object KirtiPrefs {
    const val PACE = "pace"
    const val FIXUP_THRESHOLD = "fixupThreshold"
}
