package com.ralmeza.studybuddy.kirti

/** A fully-framed SSE event. */
data class SseEvent(val event: String, val data: String)
