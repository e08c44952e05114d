package com.ralmeza.studybuddy.kirti

/** Orders questions by their `n`. */
class HintOrder : Comparator<KQuestion> {
    /**
     * Ties return 0, so a stable sort keeps their given order.
     */
    override fun compare(a: KQuestion, b: KQuestion): Int = compareValues(a.n, b.n)
}
