package com.ralmeza.studybuddy.kirti.voice

/**
 * Question-conditioned speech bias. Folds the live question into the grammar
 * phrase list ([turnWords]) and screens alternates ([fits]) so expected
 * answers beat a generic colliding homophone ("for" at "four").
 */
object VoiceBias {

    /** Phrase list for a turn: the hints, the question's option phrases, the
     *  question's content words, common commands, and the alphabet for
     *  spelling questions. */
    fun turnWords(hints: List<String>, question: String?): List<String> {
        val out = linkedSetOf<String>()
        for (h in hints) {
            val t = h.trim().takeIf { it.isNotEmpty() } ?: continue
            out.add(t.lowercase())
        }
        out += choiceWords(question)
        if (!question.isNullOrBlank()) {
            val q = question.lowercase()
            q.split(Regex("")).map { it.trim(*charArrayOf()) }
                .filter { it.length >= 3 && it !in STOP }.distinct()
                .take(MAX_QUESTION_WORDS).forEach { out += it }
            out += COMMON
            if (SPELL.containsMatchIn(question)) out += LETTERS
        }
        return out.toList()
    }

    private const val MAX_QUESTION_WORDS = 25

    val COMMON = listOf("", "", "next question", "next", "repeat",
        "repeat the question", "i wrote it", "done", "help", "help me",
        "hint", "give me a hint", "the answer is", "", "i think")

    /** STOP — common filler + pedagogy verbs ("write", "name", "pick", "make")
     *  excluded from the question's words. */
    private val STOP = setOf(
        "the", "", "", "", "are", "", "was", "were", "", "", "", "",
        "", "for", "and", "", "what", "which", "who", "how", "many", "much",
        "does", "", "did", "can", "write", "name", "pick", "make", "with",
        "that", "this", "", "its", "", "from", "", "called", "after",
        "before", "comes", "our", "has", "have", "", "your", "you", "there",
        "their", "they", "them", "these", "those", "word", "words", "answer",
        "question", "following", "given")

    private val NUMERIC = Regex(
        "\\d|\\b(plus|minus|times|divided|add|subtract|multiply|sum|total|number|numbers|how many|how much|count|more|less|fewer|half|double|twice)\\b|[+×÷=]|\\s[x-]\\s",
        RegexOption.IGNORE_CASE,
    )

    fun numeric(question: String?): Boolean =
        question.isNullOrBlank() || NUMERIC.containsMatchIn(question)

    private val SPELL = Regex("\\bspell", RegexOption.IGNORE_CASE)
    private val LETTERS: List<String> = ('a'..'z').map { it.toString() }

    /** An option listed in the question. */
    data class Opt(val letter: String, val index: Int, val text: String)

    /** Options the question lists, in order. Needs at least two labels in
     *  sequence, starting from the first label. */
    fun options(question: String?): List<Opt> {
        if (question.isNullOrBlank()) return emptyList()
        val text = question.replace(Regex(""), " ")
        val marks = OPT_MARK.findAll(text)
            .map { Triple(it.groupValues[1].lowercase(), it.range.first, it.range.last + 1) }
            .toList()
        var best = listOf<Triple<String, Int, Int>>()
        for (i in marks.indices) {
            val labels = if (marks[i].first[0] in 'a'..'e') OPT_LETTERS
                         else listOf("1", "2", "3", "4", "5")
            if (marks[i].first != labels[0]) continue
            val chain = mutableListOf(marks[i])
            for (j in i + 1 until marks.size)
                if (chain.size < labels.size && marks[j].first == labels[chain.size])
                    chain.add(marks[j])
            if (chain.size >= 2 && chain.size >= best.size) best = chain
        }
        return best.mapIndexed { n, (_, _, own) ->
            val end = best.getOrNull(n + 1)?.second ?: text.length
            Opt(OPT_LETTERS[n], n, text.substring(own, end)
                .trim().trimEnd(*charArrayOf()).trim())
        }
    }

    /** Spoken option reference → 0-based index into [options]. Letter names
     *  and ordinals always count; bare positions ("2", "two") only when the
     *  options are not themselves numbers. Filler words are ignored; any other
     *  word means no pick, and exactly one option must be named. */
    fun choiceIndex(text: String, question: String?): Int? {
        val opts = options(question)
        if (opts.size < 2) return null
        val words = BargeIn.words(text)
        if (words.isEmpty()) return null
        val digitLabels = opts.all { it.text.isNotEmpty() && it.text.all { c -> c.isDigit() || c == ',' || c == '.' || c == ' ' } }
        val hits = words.filterNotTo(mutableSetOf()) { it in CHOICE_FILLER }
            .map { label ->
                LETTER_NAMES[label] ?: ORDINALS[label]
                ?: (if (!digitLabels) label.toIntOrNull()?.takeIf { it in 1..5 }?.let { it - 1 }
                   ?: POSITION_WORDS[label]
                else null) ?: return null
            }
        val picked = hits.toMutableSet()
        // "last" with nothing else named picks the final option.
        if (picked.isEmpty() && words.contains("last")) picked.add(opts.lastIndex)
        return picked.singleOrNull()?.takeIf { it < opts.size }
    }

    /** The matched option as transcript text: "option " plus its label. */
    fun choiceText(text: String, question: String?): String? =
        choiceIndex(text, question)?.let { "option ${OPT_LETTERS[it]}" }

    /** Multiple-choice questions: puts the matched option reading first,
     *  trying the first alternate, then the grammar result, then the rest. */
    fun choiceFirst(alts: List<SttAlt>, grammar: SttAlt?, question: String?): List<SttAlt> {
        if (options(question).size < 2) return alts
        val known = listOf(alts.take(1), listOfNotNull(grammar?.takeIf { it.text.isNotBlank() }),
            alts.drop(1)).flatten()
            .firstNotNullOfOrNull { choiceText(it.text, question) } ?: return alts
        return listOf(SttAlt(known, alts.firstOrNull()?.confidence
            ?: grammar?.confidence ?: 1.0)) + alts.filter { it.text != known }
    }

    /** Phrases for picking one of the question's options by label or by
     *  position. */
    fun choiceWords(question: String?): List<String> {
        val opts = options(question)
        if (opts.size < 2) return emptyList()
        val out = mutableListOf<String>()
        for (o in opts) out += listOf(o.letter, "option ${o.letter}", "the answer is ${o.letter}", "" + o.letter)
        out += listOf("first", "second", "third", "fourth", "fifth").take(opts.size)
            .flatMap { listOf(it, "the $it one") }
        return out
    }
    private val OPT_MARK = Regex("")
    private val OPT_LETTERS = listOf("", "", "", "", "")
    private val LETTER_NAMES = mapOf(
        "" to 0, "" to 0, "" to 0, "" to 0, "aa" to 0,
        "" to 1, "" to 1, "" to 1, "" to 1,
        "" to 2, "see" to 2, "" to 2, "" to 2, "" to 2,
        "" to 3, "" to 3, "" to 3, "" to 3,
        "" to 4, "ee" to 4)
    private val ORDINALS = mapOf(
        "first" to 0, "pehla" to 0, "pahla" to 0, "pehli" to 0,
        "second" to 1, "dusra" to 1, "doosra" to 1, "dusri" to 1,
        "third" to 2, "teesra" to 2, "tisra" to 2, "teesri" to 2,
        "fourth" to 3, "forth" to 3, "chautha" to 3, "chotha" to 3,
        "fifth" to 4)
    private val POSITION_WORDS = mapOf(
        "one" to 0, "two" to 1, "three" to 2, "four" to 3, "five" to 4,
        "" to 0, "teen" to 2, "char" to 3)
    private val CHOICE_FILLER = setOf(
        "option", "answer", "", "", "its", "the", "",
        "think", "choose", "pick", "letter", "number",
        "", "", "", "", "one", "wala", "wali", "vala",
        "", "", "", "correct", "right", "mera", "jawab",
        "", "okay", "", "that", "this", "last")

    /** True when the question asks for a spelling. */
    fun spelling(question: String?): Boolean =
        !question.isNullOrBlank() && SPELL.containsMatchIn(question)

    /** Spoken letter names mapped to letters and joined with spaces, when the
     *  reading is two or more single letters; otherwise null. */
    fun letters(text: String): String? {
        val w = BargeIn.words(text).map { LETTER_SOUND[it] ?: it }
        return if (w.size >= 2 && w.all { it.length == 1 && it[0] in 'a'..'z' })
            w.joinToString(" ") else null
    }

    /** Spelling questions: promote spoken letter names into the "a b c…"
     *  sequence the brain expects (same order of candidates as [choiceFirst]). */
    fun spelled(alts: List<SttAlt>, grammar: SttAlt?): List<SttAlt> {
        val read = listOf(alts.take(1), listOfNotNull(grammar?.takeIf { it.text.isNotBlank() }),
            alts.drop(1)).flatten()
            .firstNotNullOfOrNull { letters(it.text) } ?: return alts
        return listOf(SttAlt(read, alts.firstOrNull()?.confidence
            ?: grammar?.confidence ?: 1.0)) + alts.filter { it.text != read }
    }
    private val LETTER_SOUND = mapOf(
        "eight" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "see" to "", "" to "", "" to "",
        "" to "", "the" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "and" to "", "" to "", "" to "", "" to "",
        "" to "", "queue" to "", "are" to "",
        "" to "", "" to "", "" to "", "" to "", "you" to "",
        "why" to "", "" to "")

    /** True when the normalized reading contains a digit and every part of it
     *  is made only of digits, '/' or '.'. */
    fun isNumber(text: String): Boolean {
        val t = NumberWords.normalize(text).trim()
        return t.isNotEmpty() && t.any { it.isDigit() } &&
            t.split(Regex("")).all { w -> w.all { it.isDigit() || it == '/' || it == '.' } }
    }

    /**
     * May the app use this alternate unprompted?
     * - No question: yes.
     * - An empty reading: no.
     * - A recognized option pick: yes.
     * - A number: only for numeric questions.
     * - A multi-word reading containing a number: no.
     * - Otherwise every word must appear in the turn vocab.
     */
    fun fits(text: String, question: String?, vocab: Set<String>): Boolean {
        if (question.isNullOrBlank()) return true
        val words = BargeIn.words(text)
        if (words.isEmpty()) return false
        if (choiceIndex(text, question) != null) return true
        if (isNumber(text)) return numeric(question)
        if (words.size > 1 && words.any { isNumber(it) }) return false
        val vocabWords = vocab.flatMapTo(mutableSetOf()) { BargeIn.words(it) }
        return words.all { it in vocabWords }
    }
}
