package com.ralmeza.studybuddy.kirti.voice

/**
 * Pure decision logic that turns raw recognizer output into "what Kirti heard".
 */
object Utterance {

    /**
     * Pick what to hear: the non-blank final recognizer alternatives in
     * engine n-best order if any exist, else the trimmed last partial as one
     * candidate at confidence 0.5, else nothing.
     */
    fun pick(finalAlts: List<SttAlt>, lastPartial: String): List<SttAlt> {
        // Finals always win over the partial, even a low-scoring final; the partial's fixed 0.5
        // only stands in when no final has words.
        val p = lastPartial.trim()
        val alts = finalAlts.filter { it.text.isNotBlank() }
        return when {
            alts.isNotEmpty() -> alts
            p.isNotEmpty() -> listOf(SttAlt(p, 0.5))
            else -> emptyList()
        }
    }

    /**
     * Grammar, which is restricted to the next turn's vocabulary, sometimes
     * has the right words whilst the open decoder puts a homophone on top.
     * When the grammar reading is confident enough and not already in the
     * open n-best, append it as one more candidate.
     */
    fun withGrammar(
        alts: List<SttAlt>, grammar: SttAlt?,
        minConfidence: Double = GRAMMAR_MIN_CONF, aloneMinConfidence: Double = GRAMMAR_ALONE_MIN_CONF,
    ): List<SttAlt> = when {
        grammar == null || grammar.text.isBlank() ->
            alts  // grammar not ready, no-op
        // Checked before the confidence bar, so a lone grammar reading between 0.5 and 0.75 still
        // surfaces when nothing else was heard.
        alts.isEmpty() ->
        // Nothing else was heard: the grammar text is the only words there
        // are to work with, use it if the score is good enough, else empty.
            if (grammar.confidence >= aloneMinConfidence) listOf(grammar) else alts
        // Even when appended, the grammar reading goes last and never reorders the open n-best.
        grammar.confidence < minConfidence ->
            alts  // grammar unsure (noise/silence fragment): never surface it
        else ->
            if (alts.any { it.text.equals(grammar.text, true) }) alts else alts + grammar
    }

    /** The top candidate (which [choose] reorders) IS what Kirti heard. */
    fun heard(
        alts: List<SttAlt>, engine: String, speechEndAt: Long?, finalAt: Long?,
        speechStartAt: Long? = null, grammarPicked: Boolean = false,
        words: List<SttWord> = emptyList(), grammarWords: List<SttWord> = emptyList(),
    ): SttHeard? {
        val top = alts.firstOrNull() ?: return null
        return SttHeard(
            top.text, alts, engine, top.confidence, speechEndAt, finalAt,
            speechStartAt, grammarPicked, words, grammarWords,
        )
    }

    /**
     * Returns the reordered candidates and whether the grammar reading was put on top. With no
     * main speech, grammar is kept whatever fits says.
     */
    fun choose(
        mainAlts: List<SttAlt>, grammar: SttAlt?, answerWords: Set<String> = emptySet(),
        pickMinConfidence: Double = GRAMMAR_PICK_MIN_CONF, shortWords: Int = 2, turnWords: Set<String> = emptySet(),
        fits: ((String) -> Boolean)? = null,
    ): Pair<List<SttAlt>, Boolean> {
        // Grammar must fit the active turn at all: fragments that belong to
        // no question are dropped when there is main speech to use instead.
        val plausibleGrammar =
            if (fits == null || mainAlts.isEmpty() || grammar?.text.isNullOrBlank()
                || grammar == null || fits(grammar.text)) grammar else null
        val (alts, grammarDriven) =
            chooseRaw(mainAlts, plausibleGrammar, answerWords, pickMinConfidence, shortWords)
        // Last resort, runs after grammar so grammar keeps first say: open
        // decoders sometimes write a real word for a letter or number name.
        // Put the in-turn class-mate on top at the top candidate's confidence.
        if (grammarDriven) return alts to true
        val top = alts.firstOrNull() ?: return alts to false
        val sound = soundsLike(top.text, turnWords) ?: return alts to false
        // The sound-alike is prepended, not swapped in, so the original hearing stays as the
        // second candidate; this never counts as grammar-driven.
        return listOf(SttAlt(sound, top.confidence)) + alts to false
    }

    /** Letter-name hearings phonetically class-mates of in-turn words. */
    fun soundsLike(text: String, turnWords: Set<String>): String? {
        // The whole trimmed hearing must equal a key, so "hero" maps but "hero one" does not.
        val correct = SOUNDS_LIKE[text.lowercase().trim()] ?: return null
        val arithmetic = turnWords.any {
            NumberWords.normalize(it).any(Char::isDigit) || it in NUMBER_CUES
        }
        return correct.takeIf {
            // Letters need the letter itself among the turn words. Number words also pass on any
            // arithmetic turn, e.g. "raven" with turn words {"plus"} gives "seven".
            if (it.length == 1) it in turnWords else arithmetic || it in turnWords
        }
    }

    private fun chooseRaw(
        mainAlts: List<SttAlt>, grammar: SttAlt?, answerWords: Set<String>,
        pickMinConfidence: Double, shortWords: Int,
    ): Pair<List<SttAlt>, Boolean> {
        val g = grammar?.takeIf { it.text.isNotBlank() } ?: return mainAlts to false
        if (mainAlts.isEmpty()) {
            // With no main speech, grammar alone needs only the 0.5 bar; it counts as
            // grammar-driven only if it survived.
            val out = withGrammar(mainAlts, g)
            return out to out.isNotEmpty()
        }
        val top = mainAlts.first()
        // Grammar agrees with the main top: main's candidate stands untouched.
        if (sameAnswer(top.text, g.text)) return mainAlts to false
        val topWords = BargeIn.words(top.text).size
        // Grammar takes the top only when all three hold. For example, main "sea" (one word, not
        // answer-shaped) loses to grammar "c" at 0.92.
        val grammarWon = g.confidence >= pickMinConfidence && topWords <= shortWords
            && !answerShaped(top.text, answerWords)
        if (!grammarWon) return withGrammar(mainAlts, g) to false
        // Drops main candidates with the same value so the grammar reading is not listed twice.
        val others = mainAlts.filterNot { sameAnswer(it.text, g.text) }
        return listOf(g) + others to true
    }

    /** True when the two texts hear the same value, digits compared as digits. */
    private fun sameAnswer(a: String, b: String): Boolean =
        NumberWords.normalize(a) == NumberWords.normalize(b)

    /**
     * True when the text looks like an answer: it contains a number, a
     * common answer word or one of the extra words, or is itself one of the
     * extra words. An answer-shaped main top is never overridden by the
     * grammar pick.
     */
    fun answerShaped(text: String, extra: Set<String> = emptySet()): Boolean =
        NumberWords.normalize(text).any(Char::isDigit) ||
            BargeIn.words(text).any { it in ANSWER_WORDS || it in extra } ||
            (extra.isNotEmpty() && text.lowercase().trim() in extra)

    /** A hearing worth acting on: it has at least one non-filler word. */
    fun isReal(text: String): Boolean =
        text.lowercase().split(Regex("[^a-z0-9/']+")).any { it.isNotEmpty() && it !in FILLERS }

    /**
     * A single "a" anywhere in the text makes it answer-shaped.
     */
    private val ANSWER_WORDS = setOf(
        "a", "b", "c", "d", "yes", "no", "true", "false",
        "half", "quarter", "third", "oh", "zero", "nought", "naught",
    )

    // Phonetic class-mates, deliberately strict.
    private val SOUNDS_LIKE = mapOf(
        "hey" to "a", "eh" to "a", "ay" to "a", "aye" to "a",
        "bee" to "b", "be" to "b",
        "see" to "c", "sea" to "c",
        "dee" to "d",
        "hero" to "zero", "sero" to "zero", "europe" to "zero", "ziro" to "zero",
        "raven" to "seven", "heaven" to "seven",
    )

    /** Words that mark a turn as arithmetic, where number hearings
     * may stand in for sound-alike words. */
    private val NUMBER_CUES = setOf(
        "plus", "minus", "times", "divided", "add", "subtract",
        "multiply", "sum", "number", "how many", "count",
    )

    /**
     * Fillers and hesitation sounds; a hearing made only of these is not
     * acted on.
     */
    val FILLERS = setOf(
        "um", "umm", "uh", "uhh", "erm", "er", "hm", "hmm", "mm",
    )

    /** Confidence bars for the grammar recognizer's reading. */
    const val GRAMMAR_MIN_CONF = 0.75
    /**
     * Bars rise alone 0.5 < append 0.75 < override 0.9, in order of how much the grammar reading
     * displaces.
     */
    const val GRAMMAR_ALONE_MIN_CONF = 0.5
    const val GRAMMAR_PICK_MIN_CONF = 0.9
}
