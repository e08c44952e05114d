package com.ralmeza.studybuddy.kirti.voice

import kotlin.math.max
import kotlin.math.min

/**
 * Barge-in and echo rules: telling the child's speech apart from our own
 * spoken text as it comes back through the microphone.
 */
object BargeIn {

    /**
     * Any character outside a-z, 0-9, '/' and apostrophe splits words, so "Don't-stop, 3/4!" gives
     * don't, stop, 3/4.
     */
    fun words(s: String): List<String> =
        s.lowercase().split(Regex("[^a-z0-9/']+")).filter { it.isNotEmpty() }

    /** Is this partial only our own speech? All-filler counts as echo; with
     *  nothing being spoken it never is. */
    fun isEcho(heard: String, speaking: String): Boolean {
        val w = words(heard).filter { it !in Utterance.FILLERS }
        // Empty or all-filler input counts as echo, so it never triggers an interrupt.
        if (w.isEmpty()) return true
        val say = words(speaking).toSet()
        if (say.isEmpty()) return false
        return w.all { say.contains(it) }
    }

    /** Should we barge IN at this partial? Real words that aren't our own. */
    fun shouldInterrupt(partial: String, speaking: String): Boolean =
        Utterance.isReal(partial) && !isEcho(partial, speaking)

    /**
     * Mostly-echo test: at least [minWords] non-filler words were heard and at
     * least [ratio] of them appear among the words of [said], after number
     * normalization on both sides.
     */
    fun isMostlyEcho(
        heard: String,
        said: String,
        minWords: Int = 3,
        ratio: Double = 0.7,
    ): Boolean {
        val spoken = words(NumberWords.normalize(heard)).filter { it !in Utterance.FILLERS }
        // Too few words are never called mostly echo. With 4 words and 3 of them said, 0.75 ≥ 0.7
        // is true.
        if (spoken.size < minWords) return false
        val saidWords = words(NumberWords.normalize(said)).toSet()
        if (saidWords.isEmpty()) return false
        val kept = spoken.count { it in saidWords }.toDouble() / spoken.size
        return kept >= ratio
    }

    /**
     * Plausible-transcription match: true if [a] and [b] are equal, equal after
     * number normalization, within a small edit distance, or spelled alike per
     * [soundKey].
     *
     * Guards:
     *  - anything answer-shaped is NEVER similar,
     *  - `<3` chars never matches (too short to trust),
     *  - sound keys are compared only for words of at least 4 chars.
     */
    fun similar(a: String, b: String): Boolean {
        when {
            a == b -> return true
            // number words and digits compare equal once normalized
            NumberWords.normalize(a) == NumberWords.normalize(b) -> return true
            // Answer-shaped strings are rejected only after the exact and normalized checks, so
            // identical answers still match.
            Utterance.answerShaped(a) || Utterance.answerShaped(b) -> return false
        }
        if (min(a.length, b.length) < 3) return false
        val edit = Levenshtein.distance(a, b)
        // Allowed edits scale with length: under 6 characters allow 1, otherwise 2. For example,
        // "seven" and "seben" are 1 apart, so they match.
        if (edit <= if (max(a.length, b.length) < 6) 1 else 2) return true
        // sound-alikes: same key past the edit-distance check
        return min(a.length, b.length) >= 4 && soundKey(a) == soundKey(b)
    }

    /**
     * Crude "how does an engine SPELL this sound" key: letters that sound alike
     * collapse to one class, runs of the same class collapse to one, and vowels,
     * `h`, `y` and apostrophes after the first letter are dropped.
     */
    internal fun soundKey(w: String): String {
        if (w.isEmpty()) return w
        fun key(c: Char): Char = when (c) {
            'm', 'n' -> 'n'
            'p', 'b' -> 'p'
            's', 'z', 'x' -> 's'
            't', 'd' -> 't'
            'k', 'g', 'c', 'j', 'q' -> 'k'
            'f', 'v', 'w' -> 'f'
            'l', 'r' -> 'r'
            in "aeiouyh'" -> '_'
            else -> c
        }
        // The first letter is keyed too, so a leading vowel stays as '_': "apple" becomes "_pr".
        val out = StringBuilder().append(key(w[0]))
        for (ch in w.drop(1)) {
            val k = key(ch)
            // Vowels are never appended, so same-class consonants split only by vowels collapse:
            // "dot" becomes "t", and "cat" and "kit" both become "kt".
            if (k != '_' && k != out.last()) out.append(k)
        }
        return out.toString()
    }

    /** Did [w] come from what we SAID? True if it is [similar] to any of [said]'s words. */
    private fun inSaid(w: String, said: List<String>): Boolean =
        said.any { similar(w, it) }

    /**
     * Did [heard] come FROM [said] across a lossy hop? Up to two non-filler words
     * must all match a word of [said]; longer hypotheses need at least [ratio]
     * of their non-filler words to match.
     */
    fun isFuzzyEcho(heard: String, said: String, ratio: Double = 0.6): Boolean {
        val spoken = words(NumberWords.normalize(heard)).filter { it !in Utterance.FILLERS }
        if (spoken.isEmpty()) return true                          // all filler = nothing to learn
        val sentWords = words(NumberWords.normalize(said))
        if (sentWords.isEmpty()) return false                      // nothing said, nothing to echo
        val matched = spoken.count { inSaid(it, sentWords) }
        // a short hypothesis can't reach a quorum, so every word must match
        return if (spoken.size <= 2) matched == spoken.size
        else matched.toDouble() / spoken.size >= ratio
    }

    /** Strip tokens from [heard] (one hypothesis) that came from [said] OR that are
     *  rot-variants of [said]'s words, and tokens holding a filler — leaving only the
     *  child's own part, lowercased. Returns "" when every word was ours. */
    fun stripEcho(heard: String, said: String): String {
        val saidWords = words(NumberWords.normalize(said))
        // With nothing said, heard comes back only trimmed.
        if (saidWords.isEmpty()) return heard.trim()
        // keep a token unless EVERY one of its words came from us
        return heard.lowercase().split(Regex("\\s+"))
            .filter { tok ->
                val w = words(NumberWords.normalize(tok))
                // A token with no words, such as bare punctuation, is dropped. Any filler word
                // drops the whole token.
                w.isNotEmpty() && w.none { it in Utterance.FILLERS } && w.any { !inSaid(it, saidWords) }
            }.joinToString(" ")
    }

    /** The part of [h] that [childAt] attributes to the child, with our own echo
     *  stripped and scored by [Utterance.choose], or null.
     *
     *  Alternatives are stripped, not just the primary.
     */
    fun childPart(
        h: SttHeard,
        said: String,
        childAt: (SttWord) -> Boolean,
        answerWords: Set<String> = emptySet(),
    ): SttHeard? {
        // The first alternative is skipped; the primary is rebuilt from h.text below.
        val alts = h.alternatives.drop(1)
            .map { it.copy(text = stripEcho(it.text, said)) }
            .filter { Utterance.isReal(it.text) }
        if (h.words.isEmpty()) {
            // No word timing: whole hypotheses are all we have.
            val text = stripEcho(h.text, said)
            if (!Utterance.isReal(text)) return null
            // A missing confidence counts as 1.0.
            val withPrimary = listOf(SttAlt(text, h.confidence ?: 1.0)) + alts
            // distinctBy keeps the first copy, so the primary wins over an equal alternative.
            return h.copy(text = text, alternatives = withPrimary.distinctBy { it.text })
        }
        val window = h.words.filter(childAt).joinToString(" ") { it.text }
        val grammar = h.grammarWords.filter(childAt).takeIf { it.isNotEmpty() }
            ?.let { SttAlt(it.joinToString(" ") { w -> w.text }, it.mapNotNull { w -> w.conf }.minOrNull() ?: 0.0) }
        val spoken = if (Utterance.isReal(window)) listOf(SttAlt(window, 1.0)) else emptyList()
        val (kept, fromGrammar) = Utterance.choose(spoken, grammar, answerWords, turnWords = answerWords)
        val best = kept.firstOrNull()?.takeIf { Utterance.isReal(it.text) } ?: return null
        return h.copy(text = best.text, alternatives = kept, confidence = best.confidence, grammarPicked = fromGrammar)
    }

}
