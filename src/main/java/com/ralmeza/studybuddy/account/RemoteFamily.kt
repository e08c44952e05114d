package com.ralmeza.studybuddy.account

import com.ralmeza.studybuddy.data.FamilyState

/** Result of asking the backend what family state (if any) exists for an account. */
sealed interface RemoteFamily {
    /** A family exists; its state is [state]. */
    data class Found(val state: FamilyState) : RemoteFamily

    /** The backend reported no family for this account. */
    data object Missing : RemoteFamily

    /** The backend could not be reached. */
    data object Unreachable : RemoteFamily
}
