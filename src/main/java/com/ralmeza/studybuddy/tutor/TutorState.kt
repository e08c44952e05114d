package com.ralmeza.studybuddy.tutor

/** The adaptive-tutor state machine. */
enum class TutorState {
    /**
     * Flow: INTAKE, PLAN, ATTEMPT and HELP alternating, then INDEPENDENT_CHECK and FINISH.
     */
    INTAKE,
    PLAN,
    ATTEMPT,
    HELP,
    INDEPENDENT_CHECK,
    FINISH,
}
