package com.ralmeza.studybuddy.tutor

import java.time.LocalDate
import java.time.Period

/**
 * Phase 1 serves children aged 6–9 inclusive.
 */
object AgeRules {
    const val MIN_AGE = 6
    const val MAX_AGE = 9

    /** True when a child born on [dob] is aged 6–9 years inclusive on [today]. */
    fun isInPhaseOneRange(dob: LocalDate, today: LocalDate): Boolean {
        if (dob.isAfter(today)) return false // a future birth date is bad input, not 0 years old
        // Period counts whole years only, so a child one day short of their tenth birthday is
        // still 9.
        val years = Period.between(dob, today).years
        return years in MIN_AGE..MAX_AGE
    }
}
