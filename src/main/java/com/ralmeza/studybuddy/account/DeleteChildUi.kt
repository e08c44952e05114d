package com.ralmeza.studybuddy.account

/** UI state of the delete-a-child sheet. */
data class DeleteChildUi(
    val childName: String,
    val typed: String = "",
    val stage: DeleteChildStage = DeleteChildStage.Confirm,
    /** When the scheduled purge lands, if one is scheduled. */
    val purgeAt: Long? = null,
    val error: String? = null,
)
