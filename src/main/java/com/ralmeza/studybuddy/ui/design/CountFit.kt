package com.ralmeza.studybuddy.ui.design

/**
 * Pure sizing rules for [CountText].
 */
object CountFit {
    /** Digit budget the component reserves width for by default. */
    const val DIGITS = 5

    /** Largest value shown exactly; anything bigger renders as `99999+`. */
    const val MAX = 99999

    /** Smallest fraction of the base font size a count may shrink to (55%). */
    const val MIN_SCALE = 0.55f

    /** Shrink increment applied on each layout pass that still overflows. */
    const val STEP = 0.08f

    /** Values above [MAX] are capped as `99999+`. */
    fun label(n: Int): String = if (n > MAX) "$MAX+" else n.toString()

    /**
     * The widest numeral string a [digits]-wide slot must accommodate.
     *
     * `8` stands in for the widest digit, so a slot that fits it fits [digits] digits.
     */
    fun widest(digits: Int = DIGITS): String = "8".repeat(digits.coerceAtLeast(1))

    /**
     * Given the previous scale and whether it still overflowed, the next scale to try.
     * Returns the same [scale] when nothing overflowed or the floor is reached — the
     * caller treats that as "stop shrinking".
     */
    fun nextScale(scale: Float, overflowed: Boolean): Float =
        if (!overflowed) scale else (scale - STEP).coerceAtLeast(MIN_SCALE)

    /** Scale factor that fits [textWidth] into [available], floored at [MIN_SCALE]. */
    fun fitScale(textWidth: Float, available: Float): Float {
        // A width of zero or less leaves nothing to scale from, so the text stays at full size.
        // Text that already fits also keeps full size.
        if (textWidth <= 0f || available <= 0f || textWidth <= available) return 1f
        // 120 px of text in 90 px of space gives 0.75. In 50 px the ratio 0.42 is raised to the
        // 0.55 floor, so the text can still clip there.
        return (available / textWidth).coerceIn(MIN_SCALE, 1f)
    }

    /** Flattens newlines so the count stays on a single line. */
    fun singleLine(text: String): String = text.replace('\n', ' ')

    /** Replaces the space after a number with a no-break space so it stays with its unit. */
    fun keepNumbersWithUnits(text: String): String =
        Regex("(\\d[\\d.,:/]*) (?=\\S)").replace(text) { it.groupValues[1] + "\u00a0" }
}
