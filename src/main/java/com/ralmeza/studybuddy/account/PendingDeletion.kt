package com.ralmeza.studybuddy.account

/** A child whose cloud data is still to be purged. */
data class PendingDeletion(
    val childId: String,
    val childName: String,
    val purgeAt: Long,
)
