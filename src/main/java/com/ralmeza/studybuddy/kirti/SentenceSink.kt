package com.ralmeza.studybuddy.kirti

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

/** Counts each sentence, then forwards it to the channel. */
private class SentenceSink(
    private val count: Ref.IntRef,
    private val scope: ProducerScope<KStreamEvent>,
) : suspend (KStreamEvent.Sentence) -> Unit {
    override suspend fun invoke(sentence: KStreamEvent.Sentence) {
        // The count rises before send, so it includes a sentence whose send was cancelled or
        // failed.
        count.element += 1
        scope.send(sentence)
    }
}
