package com.ralmeza.studybuddy.kirti.voice

/** One reading of an utterance and how sure the recognizer is of it (0..1). */
data class SttAlt(val text: String, val confidence: Double)
