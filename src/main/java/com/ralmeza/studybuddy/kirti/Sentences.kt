package com.ralmeza.studybuddy.kirti

/**
 * Sentence splitting for KIRTI's streamed-reply speech. No Android deps.
 *
 * [split] breaks the trimmed text into trimmed, non-empty pieces. A sentence ends at
 * . ! ? … followed by whitespace; closing quotes/brackets directly after the mark are
 * dropped with the whitespace. Terminators without trailing whitespace (3.14, U.S.A.)
 * do not split.
 */
object Sentences {
    /**
     * The lookbehind keeps the mark in its sentence: `Say "Hi!" Then go.` splits into `Say "Hi!`
     * and `Then go.`
     */
    private val END = Regex("(?<=[.!?…])[\"”’)]*\\s+")

    /**
     * Blank input yields an empty list.
     */
    fun split(text: String): List<String> =
        text.trim().split(END).map { it.trim() }.filter { it.isNotEmpty() }
}
