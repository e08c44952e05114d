package com.ralmeza.studybuddy.account

import java.net.HttpURLConnection

/**
 * The parent session, held in memory and attached to backend requests by [apply].
 */
object AuthSession {
    @Volatile var bearer: String? = null
    @Volatile var familyId: String? = null
    /** The signed-in parent's email, or null when unknown. */
    @Volatile var email: String? = null

    /**
     * Either credential alone counts as signed in.
     */
    val signedIn: Boolean get() = bearer != null || familyId != null

    /**
     * Adds only the headers whose values are set; nothing when signed out.
     */
    fun apply(conn: HttpURLConnection) {
        bearer?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        familyId?.let { conn.setRequestProperty("X-Family-Id", it) }
    }
}
