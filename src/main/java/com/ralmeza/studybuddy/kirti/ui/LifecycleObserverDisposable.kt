/*
 * Lets a Compose DisposableEffect return a handle that removes an observer from its lifecycle.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Unregisters the observer on disposal so that it gets no later lifecycle events.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
