package com.ralmeza.studybuddy.history

/** The three status tabs of the history list, in the order the pills show. [wire] is the name
 *  the server uses for a row's `tab` and the `tab` query. */
enum class HwTab(val label: String, val wire: String) {
    NOT_STARTED("Not started", "not_started"),
    IN_PROGRESS("In progress", "in_progress"),
    COMPLETED("Completed", "completed");

    companion object {
        /** The tab named by [wire], or null for a missing or unknown name. */
        fun of(wire: String?): HwTab? = entries.firstOrNull { it.wire.equals(wire?.trim(), ignoreCase = true) }
    }
}
