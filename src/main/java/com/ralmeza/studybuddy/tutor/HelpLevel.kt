package com.ralmeza.studybuddy.tutor

/** The tutor's help ladder. The number matters: the learning score is reduced by it. */
enum class HelpLevel(val number: Int) {
    NONE(0), HINT(1), VISUAL(2), WORKED_EXAMPLE(3), DEMONSTRATE(4);

    companion object {
        /**
         * Throws NoSuchElementException when no level has number n.
         */
        fun fromNumber(n: Int): HelpLevel = entries.first { it.number == n }
    }
}
