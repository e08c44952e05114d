package com.ralmeza.studybuddy.kirti

import com.ralmeza.studybuddy.kirti.voice.KirtiVoice

import kotlin.collections.ArrayDeque

/**
 * The streamed sentence workflow: speak sentences while the rest is still arriving.
 * Each sentence is enqueued as soon as it is added; the queue fires [onAllDone] when the
 * FINAL sentence's clip finishes after [finish] was called.
 */
class SentenceQueue(
    private val voice: KirtiVoice,
    private val onFirstAudio: () -> Unit = {},
    private val onAllDone: () -> Unit = {},
) {
    private var added = 0
    private var lastDone = false
    private var started = false
    private var finished = false
    private var completed = false
    var cancelled = false
        private set

    // Sentences enqueued but not yet spoken, in enqueue order. Drained by the voice's
    // onDone callback.
    private val open = ArrayDeque<String>()

    /** The sentences not yet spoken, joined with spaces. */
    val speakingText: String get() = open.joinToString(" ")

    /** True until completion or [cancel]. */
    val active: Boolean get() = !cancelled && !completed

    val count: Int get() = added

    /** Enqueue one sentence. Blank, after-finish and after-cancel adds are ignored. */
    fun add(text: String) {
        if (cancelled || finished || text.isBlank()) return
        // 1-based and captured per sentence, so done() can tell whether this clip belongs to the
        // newest sentence.
        val idx = ++added
        // A new sentence means the last clip is no longer done, even if the previous last one
        // already finished.
        lastDone = false
        open.addLast(text)
        voice.enqueue(text, {
            if (!cancelled && !started) {
                started = true
                onFirstAudio()
            }
        }, { done(idx, text) })
    }

    private fun done(idx: Int, text: String) {
        if (cancelled) return
        // Removes the first equal text, so duplicates still leave in enqueue order.
        open.remove(text)
        // Only the newest sentence's clip counts; earlier clips finishing never complete the
        // queue.
        if (idx == added) lastDone = true
        check()
    }

    /** No more sentences — complete as soon as the last clip has finished (may be already). */
    fun finish() {
        if (cancelled) return
        finished = true
        check()
    }

    private fun check() {
        // The completed guard makes onAllDone fire at most once.
        if (!finished || completed) return
        // Zero-sentence queues complete immediately; otherwise wait for the last clip.
        if (added == 0 || lastDone) {
            completed = true
            onAllDone()
        }
    }

    /** Interrupt: mark dead and stop the voice. Never touches a voice that was never used. */
    fun cancel() {
        if (cancelled) return
        cancelled = true
        open.clear()
        if (added > 0 && !completed) voice.stop()
    }
}
