/*
 * Orders KAttempt values ascending by their n field using compareValues.
 */
package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KAttempt

class ReportAttemptComparator : Comparator<KAttempt> {
    override fun compare(o: KAttempt, o1: KAttempt): Int = compareValues(o.n, o1.n)
}
