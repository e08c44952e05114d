package com.ralmeza.studybuddy.kirti.voice

/**
 * Only onResult must be given; every other callback defaults to doing nothing.
 */
class EarsListener(
    /** `onPartial(line)` — a live partial line. */
    val onPartial: (String) -> Unit = { _ -> },
    /** `onResult(heard)` — one FINAL line. */
    val onResult: (SttHeard) -> Unit,
    /** `onLevel(rms)` — the mic level. */
    val onLevel: (Float) -> Unit = { _ -> },
    /** `onQuiet()` — the mic went quiet. */
    val onQuiet: () -> Unit = {},
    /** `onFailure(reason)` — listening failed. */
    val onFailure: (String) -> Unit = { _ -> },
)
