package com.ralmeza.studybuddy.kirti.voice

/** What we heard: the picked transcript [text], runner-up [alternatives],
 *  timing marks, and per-word timing+confidence in [words]/[grammarWords]. */
data class SttHeard(
    val text: String,
    val alternatives: List<SttAlt> = emptyList(),
    val engine: String? = null,
    val confidence: Double? = null,
    val speechEndAt: Long? = null,
    val finalAt: Long? = null,
    val speechStartAt: Long? = null,
    /** True iff the grammar re-decode's text is the one picked. */
    val grammarPicked: Boolean = false,
    val words: List<SttWord> = emptyList(),
    val grammarWords: List<SttWord> = emptyList(),
    val snrDb: Double? = null
) {
    /**
     * Recomputed from text on every read; as a body property it stays out of equals, hashCode,
     * copy and toString.
     */
    val normalized: String get() = NumberWords.normalize(text)
}
