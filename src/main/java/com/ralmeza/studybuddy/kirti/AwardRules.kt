/*
 * Picks an award's hint text, falling back to a sentence built from its rule's type and threshold,
 * with the threshold shown without a trailing ".0" and its noun pluralised.
 */
package com.ralmeza.studybuddy.kirti

/**
 * One place that turns an award into a human hint: the award's own text when it has any, else a hint
 * built from its rule.
 */
object AwardRules {
    /**
     * The first of how, hint and description that is non-blank wins, so whitespace-only text
     * counts as absent.
     */
    fun hint(a: KAward): String =
        a.how?.takeIf { it.isNotBlank() }
            ?: a.hint?.takeIf { it.isNotBlank() }
            ?: a.description?.takeIf { it.isNotBlank() }
            ?: hint(a.rule)

    /** Same as [hint] for an award. */
    fun how(a: KAward): String = hint(a)

    fun hint(rule: KAwardRule?): String {
        // A missing rule or threshold gives FALLBACK, and after this line the rule is known to be
        // non-null.
        val threshold = rule?.threshold ?: return FALLBACK
        // Any unlisted type also gives FALLBACK; for example "correct_in_row" with 5.0 reads "Get
        // 5 right in a row".
        return when (rule.type) {
            "correct_total" -> "Get ${count(threshold, "answer")} right"
            "correct_in_row" -> "Get ${threshold.display()} right in a row"
            "silver_total" -> "Collect ${count(threshold, "silver coin")}"
            "gold_total" -> "Collect ${count(threshold, "gold coin")}"
            "jackpots" -> "Win the jackpot ${if (threshold == 1.0) "once" else "${threshold.display()} times"}"
            "questions_answered" -> "Answer ${count(threshold, "question")}"
            "worksheets_done" -> "Finish ${count(threshold, "worksheet")}"
            "perfect_worksheets" -> "Get every answer right on ${count(threshold, "worksheet")}"
            "active_days" -> "Do homework on ${count(threshold, "day")}"
            "streak_days" -> "Keep a ${threshold.display()}-day streak"
            "drawings_done" -> "Colour ${count(threshold, "drawing")}"
            "homework_added" -> "Add ${count(threshold, "homework")}"
            else -> FALLBACK
        }
    }

    /**
     * Only exactly 1.0 stays singular: 2.0 with "drawing" gives "2 drawings", and 0.5 gives "0.5
     * drawings".
     */
    private fun count(value: Double, noun: String): String =
        "${value.display()} ${if (value == 1.0) noun else "${noun}s"}"

    /**
     * Whole values drop the fraction, so 3.0 shows as "3" while 2.5 stays "2.5".
     */
    private fun Double.display(): String =
        if (this % 1.0 == 0.0) toLong().toString() else toString()

    private const val FALLBACK = "Keep learning to find this treasure!"
}
