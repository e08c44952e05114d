package com.ralmeza.studybuddy.kirti

/** Which state the panel is in — drives the circle's colour + label. */
enum class PanelMode { LISTENING, SPEAKING, MUTED, THINKING, PAUSED, IDLE }
