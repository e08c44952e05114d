package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Reports every pointer event to the session clock, for as long as this pointer scope runs. */
suspend fun AwaitPointerEventScope.trackClockInput(
    model: KirtiSessionViewModel,
) {
    while (true) {
        // The Initial pass sees events before child handlers do. Nothing is consumed, so taps
        // still reach buttons.
        awaitPointerEvent(PointerEventPass.Initial)
        model.clock.input(System.currentTimeMillis())
    }
}
