package com.ralmeza.studybuddy.session

import com.ralmeza.studybuddy.data.Mascot
import com.ralmeza.studybuddy.tutor.HelpLevel
import com.ralmeza.studybuddy.tutor.TutorState

/**
 * Everything the session screen needs, in one immutable snapshot.
 */
data class SessionUi(
    val childName: String = "",
    val mascot: Mascot = Mascot.BOY,
    val prompt: String = "",
    /** What the buddy is saying this turn. */
    val buddyLine: String = "",
    val helpText: String? = null,
    val helpLevel: HelpLevel = HelpLevel.NONE,
    val tutorState: TutorState = TutorState.PLAN,
    val listening: Boolean = false,
    val speaking: Boolean = false,
    val amplitude: Float = 0f,
    /** The child should be asked to say it again. */
    val needsRetry: Boolean = false,
    val offerBreak: Boolean = false,
    val onBreak: Boolean = false,
    val secondsLeft: Int = 0,
    val finished: Boolean = false,
    val micNote: String? = null,
)
