package com.ralmeza.studybuddy.kirti

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/** Sends each collected event to the channel, suspending while it is full. */
private class SendTurnCollector(
    private val scope: ProducerScope<KStreamEvent>,
) : FlowCollector<KStreamEvent> {
    /**
     * Throws if the channel is already closed, ending the collecting flow.
     */
    override suspend fun emit(value: KStreamEvent) {
        scope.send(value)
    }
}
