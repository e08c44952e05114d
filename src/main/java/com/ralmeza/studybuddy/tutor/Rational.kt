/*
 * Exact fractions on BigInteger: every operator computes the raw cross-multiplied result and
 * passes it to of, which divides out the gcd and moves any sign onto the numerator. Equality
 * cross-multiplies, so unreduced values match, and hashCode reduces first to agree with it.
 */
package com.ralmeza.studybuddy.tutor

import java.math.BigInteger

/** Minimal exact rational arithmetic. */
data class Rational(val num: BigInteger, val den: BigInteger) {
    init {
        require(den.signum() != 0) { "Denominator cannot be zero" }
    }

    operator fun plus(o: Rational) = of(
        num.multiply(o.den).add(o.num.multiply(den)), den.multiply(o.den)
    )

    operator fun minus(o: Rational) = of(
        num.multiply(o.den).subtract(o.num.multiply(den)), den.multiply(o.den)
    )

    operator fun times(o: Rational) = of(num.multiply(o.num), den.multiply(o.den))

    operator fun div(o: Rational): Rational {
        // A zero numerator would give the result a zero denominator.
        require(o.num.signum() != 0) { "Division by zero" }
        return of(num.multiply(o.den), den.multiply(o.num))
    }

    override fun equals(other: Any?): Boolean =
        other is Rational && num.multiply(other.den) == other.num.multiply(den)

    // Hash the reduced form so values equal by cross-multiplication hash alike.
    override fun hashCode(): Int = of(num, den).let { "${it.num}/${it.den}" }.hashCode()

    companion object {
        fun of(n: BigInteger, d: BigInteger): Rational {
            val g = n.gcd(d)
            val gg = if (g.signum() == 0) BigInteger.ONE else g
            val sign = if (d.signum() < 0) BigInteger.ONE.negate() else BigInteger.ONE
            // For example, of(2, -4) has gcd 2 and sign -1, giving -1/2.
            return Rational(n.divide(gg).multiply(sign), d.divide(gg).multiply(sign))
        }

        fun of(n: Long): Rational = Rational(BigInteger.valueOf(n), BigInteger.ONE)
    }
}
