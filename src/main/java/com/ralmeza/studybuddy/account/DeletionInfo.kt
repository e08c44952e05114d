package com.ralmeza.studybuddy.account

/** A pending child deletion and when it is purged. */
data class DeletionInfo(
    val childId: String,
    /** Display name, or null if unknown. */
    val childName: String?,
    val purgeAt: Long,
)
