package com.ralmeza.studybuddy.homework

/**
 * Keeps a worksheet session on its questions: an utterance that shares no keyword with the attached
 * questions gets a redirect back to the current question. Deterministic + stateless.
 */
object WorksheetScope {

    /**
     * redirect is non-null exactly when onSheet is false.
     */
    data class Decision(val onSheet: Boolean, val redirect: String?)

    /**
     * Does [utterance] relate to the attached [questions]? No keyword overlap → off-sheet + redirect.
     * An utterance with no keywords at all (only short or stop words) is always allowed, as is any
     * utterance when there are no questions. Purely lexical.
     */
    fun check(utterance: String, questions: List<String>, currentIndex: Int): Decision {
        /**
         * With no questions there is nothing to compare against, so everything is allowed.
         */
        if (questions.isEmpty()) return Decision(onSheet = true, redirect = null)
        val scope = questions.flatMap { keywords(it) }.toSet()
        val said = keywords(utterance)
        /**
         * One shared keyword is enough. "fractions help" against "Add these fractions" matches on
         * "fractions".
         */
        val onSheet = said.isEmpty() || said.any { it in scope }
        return if (onSheet) Decision(true, null)
        else Decision(
            false,
            "Let's get back to question $currentIndex on your worksheet.",
        )
    }

    /**
     * Applied to lowercased text, so punctuation and non-ASCII letters act as word breaks.
     */
    private val WORD = Regex("[a-z0-9]+")
    private val STOP = setOf("the", "a", "an", "is", "are", "was", "what", "how", "why", "do", "does",
        "to", "of", "and", "or", "i", "you", "it", "this", "that", "my", "me", "can", "we", "please",
        "buddy", "about")
    /**
     * Words of two characters or fewer never count, so "2+3" yields no keywords and is allowed.
     */
    private fun keywords(text: String): Set<String> =
        WORD.findAll(text.lowercase()).map { it.value }.filter { it.length > 2 && it !in STOP }.toSet()
}
