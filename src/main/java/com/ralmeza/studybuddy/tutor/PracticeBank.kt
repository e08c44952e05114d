package com.ralmeza.studybuddy.tutor

import kotlin.random.Random

/**
 * Builds short practice sessions. Two paths:
 * - [parseHomeworkQuestion]: turns a plain homework problem into a structured
 *   item whose correct answer can be computed.
 * - [defaultItems]: built-in fallback practice.
 *
 * The parser is deliberately conservative: anything but a plain single-operation
 * arithmetic question is left as `null` rather than guessed at.
 */
object PracticeBank {
    const val ADD_SKILL = "add-within-20"
    const val READ_SKILL = "read-cvc"

    /** `a + b` / `a - b` (also `−`), e.g. "12 - 5"; tolerant of surrounding spaces. */
    private val SUM = Regex("""(?<!\d)(\d{1,3})\s*([+\-−])\s*(\d{1,3})(?!\d)""")
    /** An operation just before or just after [SUM]'s match: the sum goes on. */
    private val CHAINED_BEFORE = Regex("""\d\s*[+\-−]\s*$""")
    private val CHAINED_AFTER = Regex("""^\s*[+\-−]\s*\d""")

    /**
     * Extracts one plain arithmetic question from [text],
     * or returns `null` if nothing confident can be computed. Never throws.
     */
    fun parseHomeworkQuestion(text: String, skill: String = "add-subtract"): Item? {
        // Only a single operation is accepted; chained operations are left as null.
        val m = SUM.find(text) ?: return null
        if (text.substring(0, m.range.first).contains(CHAINED_BEFORE) ||
            text.substring(m.range.last + 1).contains(CHAINED_AFTER)
        ) return null
        // At most three digits each, so toInt cannot overflow (max 999).
        val a = m.groupValues[1].toInt()
        val b = m.groupValues[3].toInt()
        // The else branch covers both the ASCII '-' and '−'.
        val op = when (m.groupValues[2]) {
            "+" -> Operator.ADD
            else -> Operator.SUBTRACT
        }
        // Equal operands are allowed, giving zero.
        if (op == Operator.SUBTRACT && a < b) return null // keep results non-negative
        return Item.Arithmetic(skill = skill, left = a, right = b, operator = op)
    }

    /** Built-in fallback practice, alternating addition and reading items. */
    fun defaultItems(random: Random, count: Int = 5): List<Item> {
        // A count of zero or less yields an empty list.
        return (0 until count).map { i ->
            if (i % 2 == 0) {
                // The upper bound is exclusive, so operands are 1..9 and sums stay at 18 or less.
                val a = random.nextInt(1, 10)
                val b = random.nextInt(1, 10)
                Item.Arithmetic(ADD_SKILL, a, b, Operator.ADD)
            } else {
                // nextInt(size) throws if POOL is empty.
                val (word, sentence) = Item.Reading.POOL[random.nextInt(Item.Reading.POOL.size)]
                Item.Reading(READ_SKILL, word, sentence)
            }
        }
    }
}
