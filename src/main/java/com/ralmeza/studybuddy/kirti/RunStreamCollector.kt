/*
 * Collects a run's stream events into the session controller: each sentence extends the caption
 * and, while speaking, joins the speech queue, and Done is stored in the shared reference. The
 * first sentence records first-audio latency, starts a fresh caption and begins speaking.
 */
package com.ralmeza.studybuddy.kirti

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RunStreamCollector<T>(
    private val first: Ref.BooleanRef,
    private val controller: KirtiSessionController,
    private val queue: SentenceQueue,
    private val done: Ref.ObjectRef<KStreamEvent.Done?>,
) : FlowCollector<KStreamEvent> {
  override suspend fun emit(value: KStreamEvent) {
    when (value) {
      is KStreamEvent.Sentence -> {
        // The shared flag is cleared here, so only the run's first sentence takes this branch.
        if (first.element) {
          first.element = false
          controller.latency = controller.latency?.copy(firstAudioMs = controller.clock())
          controller.newCaption()
          controller._state.update { it.copy(caption = value.text, thinking = false) }
          // Skip starting speech if a newer run replaced this queue or the
          // session is paused.
          if (queue === controller.queue && controller.phase != KirtiPhase.PAUSED) {
            controller.move(VoiceEvent.SpeakStart)
            controller.speechEndedAt = 0L
            controller.openBargeInEars() // barge-in window opens WITH the speech
          }
        } else {
          controller._state.update {
            it.copy(caption = (it.caption + " " + value.text).trim())
          }
        }
        // Text is queued only while speaking, so sentences that arrive while paused show in the
        // caption but are not spoken.
        if (queue === controller.queue && controller.phase == KirtiPhase.SPEAKING) {
          queue.add(value.text)
        }
      }
      is KStreamEvent.Done -> done.element = value
    }
  }
}
