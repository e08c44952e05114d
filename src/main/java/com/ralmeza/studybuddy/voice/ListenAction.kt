package com.ralmeza.studybuddy.voice

/** What to do after a stretch of quiet while listening. */
enum class ListenAction { PROMPT_AGAIN, STOP }
