/*
 * Holds three Compose-observable flags and one integer for a slot, so any write makes the
 * composables that read it recompose.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Mutable per-slot presentation state, timeline-driven. */
internal class SlotView {
    var shown by mutableStateOf(false)
    var ring by mutableStateOf(false)
    var taken by mutableStateOf(false)
    /**
     * An int-specialised state holder keeps this Int unboxed on reads and writes.
     */
    var hi by mutableIntStateOf(0)
}
