/*
 * Compares items by question number n in ascending order, casting each item to KQuestion, so any
 * other item type throws ClassCastException.
 */
package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KQuestion

// Orders questions by their number.
internal class QuestionNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val x = a as KQuestion
        val y = b as KQuestion
        return compareValues(x.n, y.n)
    }
}
