package com.ralmeza.studybuddy.kirti

/** Orders questions by their `n`. */
class SubmitAttemptOrder : Comparator<KQuestion> {
    /**
     * Ties return 0, leaving equal questions in a stable sort's order.
     */
    override fun compare(a: KQuestion, b: KQuestion): Int = compareValues(a.n, b.n)
}
