/*
 * Implements the disposal step of a Compose DisposableEffect by unregistering the debug receiver.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Unregisters the debug receiver when the effect is disposed. */
class KirtiDebugReceiverDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: KirtiDebugReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // Swallows the exception unregisterReceiver throws if the receiver is not registered.
        runCatching {
            context.unregisterReceiver(receiver)
        }
    }
}
