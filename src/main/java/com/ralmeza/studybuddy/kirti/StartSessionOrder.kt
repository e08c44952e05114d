package com.ralmeza.studybuddy.kirti

/** Orders questions by their `n`. */
class StartSessionOrder : Comparator<KQuestion> {
    /**
     * Equal n compares as 0; a stable sort keeps input order.
     */
    override fun compare(a: KQuestion, b: KQuestion): Int = compareValues(a.n, b.n)
}
