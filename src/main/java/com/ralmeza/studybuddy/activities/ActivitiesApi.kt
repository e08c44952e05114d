package com.ralmeza.studybuddy.activities

import com.ralmeza.studybuddy.kirti.KirtiApiException

/**
 * Transport for a child's activities: listing, creating with an optional PNG and a data map,
 * deleting, and fetching an activity image.
 */
interface ActivitiesApi {
    /** The child's activities, optionally filtered by [type]. */
    suspend fun list(childId: String, type: String? = null, limit: Int = ActivityRules.LIST_LIMIT): List<ServerActivity>
    /** Creates an activity; [pngBase64] may be null. */
    suspend fun create(
        childId: String,
        type: String,
        clientId: String,
        title: String,
        pngBase64: String?,
        data: Map<String, String>,
    ): ServerActivity
    /** Deletes the activity [id] of the child. */
    suspend fun delete(childId: String, id: String)
    /** Fetches the bytes behind an activity image url. */
    @Throws(KirtiApiException::class)
    suspend fun image(imageUrl: String): ByteArray
}
