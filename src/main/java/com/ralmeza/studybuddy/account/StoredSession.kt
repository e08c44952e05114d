/*
 * Serializable record of a signed-in session and when it expires.
 */
package com.ralmeza.studybuddy.account

import kotlinx.serialization.Serializable

@Serializable
data class StoredSession(
    val token: String,
    val familyId: String,
    val email: String,
    val expiresAt: Long,
)
