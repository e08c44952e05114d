package com.ralmeza.studybuddy.tutor

/** What one call into the tutor produced. */
sealed class Outcome {
    /** The answer was judged correct; here is the next tutor state. */
    data class Correct(val next: TutorState) : Outcome()

    /** Wrong — help is offered at this level. */
    data class NeedsHelp(val level: HelpLevel) : Outcome()

    /** The check is over, passed or not. */
    data class CheckFinished(val passed: Boolean) : Outcome()
}
