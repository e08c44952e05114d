package com.ralmeza.studybuddy.tutor

import java.math.BigInteger

/**
 * Exact, symbolic maths equivalence for freeform maths answers.
 *
 * The answer is evaluated as an exact fraction and compared, so `0.4` equals `2/5`. Anything that
 * does not parse, or divides by zero, is not a value and never matches; it is never guessed at.
 */
object MathsChecker {

    /** Pure: no device, no Android, no network. Run it on the JVM. */
    fun matches(childAnswer: String, expected: String): Boolean {
        // If either side fails to parse, the result is false, so two unreadable strings never
        // match each other.
        val given = evaluate(childAnswer) ?: return false
        val want = evaluate(expected) ?: return false
        return given == want
    }

    /** The value of an answer, or null if it is not recognised as one. */
    fun evaluate(raw: String): Rational? {
        val s = normalise(raw)
        if (s.isEmpty()) return null
        return try {
            val p = Parser(s)
            val v = p.parseExpression()
            // Rejects trailing input. "2)" parses 2, then stops at ')', so not at the end.
            if (p.atEnd()) v else null
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: ArithmeticException) {
            null
        }
    }

    /** Words a child means by a maths symbol, and noise that is not maths. */
    internal fun normalise(raw: String): String = raw.trim().lowercase()
        .replace("×", "*").replace("x", "*").replace("÷", "/").replace("−", "-")
        .replace(" by ", "/").replace(" over ", "/")
        .replace(" plus ", "+").replace(" minus ", "-").replace(" times ", "*").replace(" into ", "*")
        .replace(" ", "").replace(",", "")

    /**
     * Recursive descent over exact fractions. It accepts only expressions made of numbers, those
     * four operators and brackets — anything else is rejected rather than evaluated.
     */
    private class Parser(private val s: String) {
        private var pos = 0
        fun atEnd() = pos == s.length

        fun parseExpression(): Rational {
            var v = parseTerm()
            // The loop makes operators left-associative: "8-3-2" is 3. Terms bind tighter: "2+3*4"
            // is 14.
            while (pos < s.length && (s[pos] == '+' || s[pos] == '-')) {
                val op = s[pos++]; val r = parseTerm()
                v = if (op == '+') v + r else v - r
            }
            return v
        }

        private fun parseTerm(): Rational {
            var v = parseFactor()
            while (pos < s.length && (s[pos] == '*' || s[pos] == '/')) {
                val op = s[pos++]; val r = parseFactor()
                v = if (op == '*') v * r else v / r
            }
            return v
        }

        private fun parseFactor(): Rational {
            if (pos >= s.length) throw IllegalArgumentException("Unexpected end")
            return when {
                // Unary minus applies to one factor and may repeat. "-2*3" is (-2)*3, and "--3" is
                // 3.
                s[pos] == '-' -> { pos++; Rational.of(-1) * parseFactor() }
                s[pos] == '(' -> {
                    pos++; val v = parseExpression()
                    if (pos >= s.length || s[pos] != ')') throw IllegalArgumentException("Missing closing bracket")
                    pos++; v
                }
                else -> parseNumber()
            }
        }

        private fun parseNumber(): Rational {
            val start = pos
            // Digits and dots only, so ".5" and "2." are accepted as numbers.
            while (pos < s.length && (s[pos].isDigit() || s[pos] == '.')) pos++
            if (pos <= start) throw IllegalArgumentException("Expected a number at $start")
            val token = s.substring(start, pos)
            // More than one decimal point is not a number.
            if (token.count { it == '.' } > 1) throw IllegalArgumentException("Bad number $token")
            return if (token.contains('.')) {
                // For "0.25", places is 2 and digits is 25, giving 25/100. For ".5" this gives
                // 5/10.
                val places = token.length - token.indexOf('.') - 1
                val digits = BigInteger(token.replace(".", ""))
                Rational.of(digits, BigInteger.TEN.pow(places))
            } else {
                Rational.of(BigInteger(token), BigInteger.ONE)
            }
        }
    }
}
