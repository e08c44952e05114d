package com.ralmeza.studybuddy.account

/** Which step of the delete-a-child flow the sheet is showing. */
enum class DeleteChildStage {
    /** The "are you 100% sure?" consequence screen. */
    Confirm,

    /** Type-the-name-to-verify. */
    Verify,

    /** The purge is scheduled for [DeleteChildUi.purgeAt]. */
    Scheduled,
}
