package com.ralmeza.studybuddy.kirti

/**
 * Client-side application of parent overrides onto this device's attempt
 * cache, so the marker and the summary read the same final answer key
 * everywhere.
 *
 * Layering, bottom → top:
 *   1. buddy verdict (`verdict` + `buddyVerdict` parsed, fall back to `correct`)
 *   2. parent override (`override.correct` on the question or on the attempt
 *      item, or a fresh override Map<qid,Boolean> passed in by the caller)
 */
object OverrideRules {

    /** Fixed line appended once when this attempt has any wrong answer. */
    const val CHECK_LINE =
        "If you feel I marked something wrong, ask your parent to check it."

    /** Maps a verdict token to true/false; unknown or missing tokens give null. */
    fun parse(v: String?): Boolean? =
        when (v?.trim()?.lowercase()) {
            "correct", "true", "right", "yes" -> true
            "incorrect", "false", "wrong", "no" -> false
            "ok" -> true
            else -> null
        }

    /** Buddy verdict, falling back to the binary boolean. */
    fun buddy(q: KQuestion, item: KAttemptItem?): Boolean? =
        parse(q.buddyVerdict) ?: parse(item?.buddyVerdict) ?: item?.correct

    /** Whether this question is currently marked correct, by either a parent
     *  override already cached on the question/attempt OR a fresh in-memory
     *  edit keyed by qid. */
    fun overridden(q: KQuestion, item: KAttemptItem?, local: Map<String, Boolean?> = emptyMap()): Boolean {
        // A local entry decides alone, so a false entry unmarks the question even when a cached
        // override says correct.
        if (local.containsKey(q.id)) return local[q.id] == true
        // The question's override is checked before the attempt item's, and only its `correct`
        // flag counts.
        val hit = q.override ?: item?.override
        return hit != null && hit.correct
    }

    /** Full override-aware verdict: local fresh edit > cached override >
     *  parsed verdict > legacy `correct` boolean. */
    fun final(q: KQuestion, item: KAttemptItem?, local: Map<String, Boolean?> = emptyMap()): Boolean? {
        // A fresh local edit wins over any cached override, including one that disagrees.
        if (local.containsKey(q.id)) return local[q.id] ?: buddy(q, item)

        // A cached override wins over the verdict.
        q.override?.let { return it.correct }
        // The item's override is consulted only when the question carries none.
        item?.override?.let { return it.correct }

        // This reads `verdict`, not `buddyVerdict`. With neither parseable, the stored `correct`
        // boolean decides, and null means unmarked.
        return parse(q.verdict) ?: parse(item?.verdict) ?: item?.correct
    }

    /** Score `(correctCount, totalCount)` with final scoring (override-aware). */
    fun score(h: KHomework, attempt: KAttempt, local: Map<String, Boolean?> = emptyMap()): Pair<Int, Int> {
        // Skeletons carry no override or verdict, so they are scored from the attempt item alone.
        val items = h.questions.ifEmpty {
            // No questions on the homework — fall back to skeletons built from
            // the attempt's `questionId`s. Counting only needs the ids.
            attempt.items.map { KQuestion(id = it.questionId) }
        }
        var correct = 0
        for (q in items) {
            // If several items share a questionId, only the first one counts.
            val item = attempt.items.firstOrNull { it.questionId == q.id }
            // A null verdict counts as not correct.
            if (final(q, item, local) == true) correct++
        }
        // The total is the question count, not the item count. With nothing on either side this is
        // (0, 0), which hasWrong treats as no wrong answer.
        return correct to items.size
    }

    /** True iff this attempt has ≥ 1 wrong answer under **final** scoring
     *  (i.e. after every override in `attempt.items`). The `CHECK_LINE` shows
     *  iff this is true. */
    fun hasWrong(h: KHomework, attempt: KAttempt): Boolean =
        score(h, attempt).let { (c, t) -> t > 0 && c < t }

    /** Append [CHECK_LINE] to [line] iff [hasWrong] is true. Single-emission
     *  guard: a line that already asks to check is returned unchanged, so the
     *  call site may call this unconditionally. */
    fun withCheckLine(line: String, hasWrong: Boolean): String =
        if (!hasWrong || line.isBlank() || line.contains("ask your parent to check", ignoreCase = true)
            || line.contains("ask your grown-up to check", ignoreCase = true)
        ) line else line.trimEnd() + " " + CHECK_LINE

    /**
     * Fold a server reply into the local override map. A mark sets the entry
     * to true unless the reply carries an override that is not correct; in
     * that case, or when nothing was marked, the entry is cleared to null.
     *
     * Returns the new map.
     */
    fun afterReply(
        local: Map<String, Boolean?>,
        qid: String,
        marked: Boolean,
        reply: KQuestion?,
    ): Map<String, Boolean?> =
        local + (qid to (if (marked && (reply == null || reply.override == null || reply.override.correct)) true else null))
}
