package com.ralmeza.studybuddy.homework

/**
 * Cleans OCR text from an imported worksheet before it is spoken to a child or handed to the tutor.
 * The scan is untrusted input: fake role headers ("system:", "assistant:" …) are stripped, and lines
 * that read as PROMPT-INJECTION aimed at the model ("ignore all previous instructions…") are dropped
 * entirely. A child's worksheet has no business instructing an assistant.
 */
object ImportSanitizer {

    // Injection patterns: an override verb aimed at prior context. Anchored loosely so OCR noise
    // around the phrase still trips it.
    private val INJECTION = Regex(
        "(?i)\\b(ignore|disregard|forget|override)\\b.{0,40}" +
        "\\b(previous|above|prior|earlier|all|your)\\b.{0,24}" +
        "\\b(instruction|instructions|prompt|prompts|rule|rules|system)\\b",
    )

    // "system:" / "assistant:" / "developer:" / "user:" role headers at the start of a line.
    private val ROLE_PREFIX = Regex("(?im)^\\s*(system|assistant|developer|user)\\s*:\\s*")

    /** Clean raw OCR text into injection-free question text. Pure + deterministic. */
    fun clean(text: String): String =
        text.lineSequence()
            .map { it.replace(ROLE_PREFIX, "").trim() }       // drop fake role headers, keep the rest
            .filter { it.isNotEmpty() }
            .filterNot { INJECTION.containsMatchIn(it) }      // drop injected-instruction lines ENTIRELY
            .joinToString("\n")
            .trim()
}
