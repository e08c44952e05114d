package com.ralmeza.studybuddy.kirti.voice

/** The TTS availability states. */
enum class TtsStatus { CHECKING, READY, MISSING_DATA, NO_ENGINE }
