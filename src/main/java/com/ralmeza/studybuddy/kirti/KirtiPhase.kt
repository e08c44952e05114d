package com.ralmeza.studybuddy.kirti

/**
 * Phases of a study session.
 */
enum class KirtiPhase {
    /**
     * Declaration order fixes ordinal() and the order of entries.
     */
    LOADING,
    SPEAKING,
    LISTENING,
    THINKING,
    TOUCH,
    PAUSED,
    ASK_SHEET,
    FIXUP_OFFER,
    ERROR,
}
