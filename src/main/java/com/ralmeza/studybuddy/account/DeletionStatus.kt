package com.ralmeza.studybuddy.account

/** Status of a child deletion. */
enum class DeletionStatus {
    /** No deletion is pending. */
    None,

    /** A deletion is pending. */
    Pending,

    /** The child was restored. */
    Restored,

    /** The child was purged. */
    Purged,
}
