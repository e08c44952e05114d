/*
 * Holds stage-name string constants, each equal to its constant's name in lowercase, so stages
 * travel as plain strings rather than an enum.
 */
package com.ralmeza.studybuddy.kirti

object KStage {
    const val INTRO = "intro"
    const val CLUE = "clue"
    const val QUESTION = "question"
    const val WRITE = "write"
    const val PRAISE = "praise"
    const val NEXT = "next"
    const val FIXUP_OFFER = "fixup_offer"
    const val WRAP = "wrap"
    const val ASK_SHEET = "ask_sheet"

    const val SKIPPED_OFFER = "skipped_offer"
}
