package com.ralmeza.studybuddy.tutor

import kotlin.random.Random

/**
 * One question in a lesson. Deterministic except [variant], which takes an explicit [Random] so
 * the same seed always yields the same parameters.
 */
sealed class Item {

    /** The skill this item practises. */
    abstract val skill: String

    /** What the child sees. */
    abstract val prompt: String

    /** The one correct answer, as text. */
    abstract val answer: String

    /** A new question on the same skill. */
    abstract fun variant(random: Random): Item

    data class Arithmetic(
        override val skill: String,
        val left: Int,
        val right: Int,
        val operator: Operator,
    ) : Item() {
        /**
         * Any operator other than ADD subtracts. For example, 7 - 3 gives 4, and answer is "4".
         */
        val result: Int get() = if (operator == Operator.ADD) left + right else left - right

        override val prompt: String get() = "$left ${operator.symbol} $right = ?"
        override val answer: String get() = result.toString()

        // Picks new operands: not the same question, sums up to 20, no negative differences.
        override fun variant(random: Random): Item {
            // nextInt's upper bound is exclusive, so both operands are 1 to 9.
            var l: Int; var r: Int
            // Retries until the pair differs from the current one and passes the operator's rule.
            // A subtraction may still give 0, as in 5 - 5.
            do {
                l = random.nextInt(1, 10); r = random.nextInt(1, 10)
            } while ((l == left && r == right) ||
                (operator == Operator.ADD && l + r > 20) ||
                (operator == Operator.SUBTRACT && l - r < 0))
            // copy keeps skill and operator; only the operands change.
            return copy(left = l, right = r)
        }
    }

    data class Reading(
        override val skill: String,
        val word: String,
        /** Sentence with the word blanked out. */
        val sentence: String,
    ) : Item() {
        override val prompt: String get() = sentence
        override val answer: String get() = word

        override fun variant(random: Random): Item {
            // Drops the current word so the variant asks something new. A word not in POOL leaves
            // all five candidates.
            val others = POOL.filter { it.first != word }
            // others always holds at least four entries, so nextInt never gets a bound of 0.
            val other = others[random.nextInt(others.size)]
            return copy(word = other.first, sentence = other.second)
        }

        companion object {
            val POOL: List<Pair<String, String>> = listOf(
                "cat" to "The ___ sat on the mat.",
                "dog" to "A ___ can run very fast.",
                "sun" to "The ___ is bright and hot.",
                "bed" to "I sleep in my ___.",
                "cup" to "I drink water from a ___.",
            )
        }
    }
}
