package com.ralmeza.studybuddy.tutor

/**
 * Validates LLM output before it can reach the child.
 *
 * At [HelpLevel.DEMONSTRATE] any text is allowed; at every other level a reply that
 * contains the item's answer is rejected.
 */
object AnswerGuard {

    // A "number-shaped" token: signed, optionally decimal, optionally a fraction.
    private val NUMBER_TOKEN = Regex("""-?\d+(?:\.\d+)?(?:/\d+)?""")
    // A word-shaped token, for items whose answer is a name rather than a number.
    private val WORD_TOKEN = Regex("""[A-Za-z]+""")

    fun check(modelText: String, item: Item, level: HelpLevel): GuardResult =
        when {
            // At DEMONSTRATE the answer may be shown, so the text passes without any check.
            level == HelpLevel.DEMONSTRATE -> GuardResult.Allowed(modelText)
            reveals(modelText, item.answer) -> GuardResult.Rejected
            else -> GuardResult.Allowed(modelText)
        }

    /**
     * Does [text] contain the answer?
     *
     * Numeric items are matched **by value**, so the model saying "0.5" when the answer is
     * "1/2" still counts as giving it away.
     *
     * Word items are matched token-by-token on a word boundary, so "cat" is not rejected because
     * the reply happens to contain "category".
     */
    internal fun reveals(text: String, answer: String): Boolean {
        // A numeric answer compares only number tokens, by value, and never falls through to the
        // word check.
        MathsChecker.evaluate(answer)?.let { target ->
            return NUMBER_TOKEN.findAll(text).any { MathsChecker.evaluate(it.value) == target }
        }
        // Whole-word and case-insensitive: "Cat" matches "cat", but "category" does not.
        return WORD_TOKEN.findAll(text).any { it.value.equals(answer, ignoreCase = true) }
    }
}
