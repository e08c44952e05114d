/*
 * Holds status string constants, each equal to its own name in lowercase; statuses are plain
 * strings rather than an enum type.
 */
package com.ralmeza.studybuddy.kirti

object KStatus {
    const val AWAITING_SHEET = "awaiting_sheet"
    const val FAILED = "failed"

    const val MARKING = "marking"
    const val FIXUP = "fixup"
    const val IN_SESSION = "in_session"
    const val REPORTED = "reported"
    const val FIXUP_OFFERED = "fixup_offered"
    const val READY = "ready"

    const val READING = "reading"
}
