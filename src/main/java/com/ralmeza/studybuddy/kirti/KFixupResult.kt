package com.ralmeza.studybuddy.kirti

/**
 * Result of a "fixup": either a [KHomework] or a [KTurn].
 */
sealed class KFixupResult {
    /**
     * Sealed, so an exhaustive when must handle every variant added here.
     */
    data class Homework(val homework: KHomework) : KFixupResult()
    data class Turn(val turn: KTurn) : KFixupResult()
}
