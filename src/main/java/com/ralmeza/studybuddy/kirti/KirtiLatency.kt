package com.ralmeza.studybuddy.kirti

/**
 * Per-turn latency stamps.
 *
 * [totalMs] (= [ttsStartAt] − [speechEndAt], or − [sentAt] without a speech end) is the gap between
 * the end of speech and the start of the spoken reply. [firstSentenceMs] and [ttsMs] split it into the
 * server's first sentence and the TTS start.
 */
data class KirtiLatency(
    val speechEndAt: Long? = null,      // end of speech
    val finalAt: Long? = null,          // final transcript
    val sentAt: Long = 0L,              // request sent
    val firstSentenceAt: Long? = null,  // first complete sentence arrived
    val ttsStartAt: Long? = null,       // TTS started
    val doneAt: Long? = null,           // full reply arrived (NOT counted into totalMs)
    val streamed: Boolean = false,
    /** Server-side sub-timings, null when absent. */
    val server: KTimings? = null,
    /** Which TTS engine spoke the reply; shown as "-" when null. */
    val engine: String? = null,
) {
    /**
     * Null when either stamp is missing. Stamps out of order give a negative span. For example,
     * speechEndAt=1000 and ttsStartAt=1850 give totalMs=850.
     */
    private fun elapsedMs(a: Long?, b: Long?): Long? = if (a == null || b == null) null else b - a

    /** speech end → final transcript. */
    val endpointMs: Long? get() = elapsedMs(speechEndAt, finalAt)
    /**
     * final transcript → request sent.
     */
    val prepMs: Long? get() = elapsedMs(finalAt, sentAt)
    /** request → first complete sentence. */
    val firstSentenceMs: Long? get() = elapsedMs(sentAt, firstSentenceAt)
    /** first complete sentence → TTS start. */
    val ttsMs: Long? get() = elapsedMs(firstSentenceAt, ttsStartAt)
    /** speech end (request time if none) → TTS start. */
    val totalMs: Long? get() = elapsedMs(speechEndAt ?: sentAt, ttsStartAt)
    /** request → full reply. */
    val doneMs: Long? get() = elapsedMs(sentAt, doneAt)

    /**
     * A missing span prints "-", so the summary lines never show "null".
     */
    private fun f(v: Long?): String = if (v == null) "-" else "${v}ms"

    /** Single-line summary of all timings. */
    fun line(): String {
        // Server sub-timings are converted to Long so they share the same formatting. When server
        // is null, every field in the bracket prints "-".
        val s = server
        return "speechEnd→final=${f(endpointMs)} " +
            "final→sent=${f(prepMs)} " +
            "request→firstSentence=${f(firstSentenceMs)} " +
            "firstSentence→ttsStart=${f(ttsMs)} " +
            "TOTAL speechEnd→audio=${f(totalMs)} " +
            "request→done=${f(doneMs)} " +
            "streamed=$streamed engine=${engine ?: "-"} " +
            "server[dispatch=${f(s?.dispatchMs?.toLong())} " +
            "llmFirstToken=${f(s?.llmFirstTokenMs?.toLong())} " +
            "firstSentence=${f(s?.firstSentenceMs?.toLong())} " +
            "llmTotal=${f(s?.llmTotalMs?.toLong())} " +
            "total=${f(s?.totalMs?.toLong())} " +
            "model=${s?.model ?: "-"} warm=${s?.warm ?: "-"}]"
    }

    /** Compact summary of the main timings. */
    fun shortLine(): String =
        "end ${f(endpointMs)} · 1st sentence ${f(firstSentenceMs)} · tts ${f(ttsMs)} · total ${f(totalMs)}" +
            if (streamed) "" else " (old POST)"
}
