package com.ralmeza.studybuddy.kirti.voice

/** One recognized word: timing + confidence. */
data class SttWord(val text: String, val startAt: Long, val endAt: Long, val conf: Double? = null)
