package com.ralmeza.studybuddy.kirti.voice

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

internal object VoskAudio {
    /** Loudness of a 16-bit PCM chunk as a 0..1 meter level. */
    fun level(buf: ByteArray, n: Int): Float = levelOf(dbfs(buf, n))

    /** Maps -50..-10 dBFS linearly onto 0..1, clamped. */
    fun levelOf(db: Double): Float =
        ((db + 50.0) / 40.0).toFloat().coerceIn(0f, 1f)

    /** RMS in dBFS of a 16-bit LE PCM chunk. Silence/empty → -120. */
    fun dbfs(buf: ByteArray, n: Int): Double {
        // An odd trailing byte is ignored; only whole 16-bit samples count.
        val samples = n / 2
        if (samples <= 0) return SILENCE_DB
        var sumSq = 0.0
        for (i in 0 until samples) {
            // The high byte carries the sign through toShort; the low byte is masked so its sign
            // does not smear into the high bits.
            val s = (((buf[i * 2 + 1].toInt() shl 8) or (buf[i * 2].toInt() and 0xff))
                .toShort()).toDouble()
            sumSq += s * s
        }
        val rms = sqrt(sumSq / samples)
        // Full scale is 32768. For example, RMS 3277 gives about -20 dBFS, which is a meter level
        // of 0.75.
        return if (rms <= 0.0) SILENCE_DB else max(SILENCE_DB, 20 * log10(rms / 32768.0))
    }

    /** Duration of a raw 16-bit PCM run from its byte count and rate. */
    fun ms(bytes: Long, rate: Int): Long =
        if (rate <= 0) 0 else (bytes * 1000) / (rate * 2L)

    /** Floor dBFS value reported for silent or empty audio. */
    const val SILENCE_DB = -120.0

    /** Default grammar: the base vocabulary plus "[unk]". */
    val GRAMMAR: String by lazy { grammar(emptyList()) }

    /**
     * Grammar for the current question: the base vocabulary plus the cleaned
     * extra phrases, as a JSON-style list of quoted phrases.
     */
    fun grammar(extra: Collection<String>): String {
        // A LinkedHashSet keeps base order first and drops extras that repeat a base phrase.
        val vocab = LinkedHashSet<String>()
        vocab += BASE
        for (raw in extra) cleanPhrase(raw)?.let { vocab += it }
        // Added after the extras so it is always last and present exactly once.
        vocab += "[unk]"  // always leave an escape hatch for out-of-grammar words
        return vocab.joinToString(",", prefix = "[", postfix = "]") { "\"$it\"" }
    }

    /**
     * Grammar phrase: lowercase words, numbers of up to four digits spelled
     * out; null when nothing is left or it is longer than three words.
     */
    internal fun cleanPhrase(raw: String): String? {
        val words = raw.lowercase().split(Regex("\\s+")).flatMap { tok ->
            val t = tok.trim { !it.isLetterOrDigit() }
            when {
                t.isEmpty() -> emptyList()
                // Up to four digits keeps toInt in range. Longer digit runs fall through and are
                // stripped to nothing, so they vanish.
                t.all(Char::isDigit) && t.length <= 4 -> NumberWords.spell(t.toInt()).split(' ')
                else -> listOf(t.filter { it in 'a'..'z' || it == '\'' })
            }
        }.filter { it.isNotEmpty() }
        // The limit applies after numbers are spelled out, so a short phrase with a number can
        // exceed three words and be dropped whole.
        return if (words.isEmpty() || words.size > 3) null else words.joinToString(" ")
    }

    private val BASE: List<String> by lazy {
        val words = LinkedHashSet<String>()
        // Both spellings of every number from 0 to 1000 go in, so the decoder can emit either
        // form.
        for (i in 0..1000) {
            words += NumberWords.spell(i)
            words += NumberWords.spell(i, true)
        }
        words += listOf(
            "half", "a half", "one half", "quarter", "a quarter", "one quarter",
            "three quarters", "one third", "two thirds", "one fourth", "three fourths",
            "a", "b", "c", "d",
            "yes", "no", "true", "false",
            "oh", "zero", "nought",
        )
        words.toList()
    }
}
