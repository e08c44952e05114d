/*
 * Provides an in-memory ActivitiesApi backend whose rows are keyed by generated id, each holding
 * the server record and its decoded image bytes. create returns the existing record when a client
 * id repeats, list finds a child's rows through the image URL path, image serves the stored bytes
 * by URL, and delete drops a row by id.
 */
package com.ralmeza.studybuddy.activities

import com.ralmeza.studybuddy.kirti.KirtiApiException
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** In-memory fake backend for tests. Enforces idempotency on client_id. */
class FakeActivitiesApi : ActivitiesApi {
    private val rows = ConcurrentHashMap<String, Pair<ServerActivity, ByteArray?>>() // by id
    /**
     * Counts every create call, including repeated client ids that store nothing new.
     */
    var creates = 0
        private set

    override suspend fun create(
        childId: String,
        type: String,
        clientId: String,
        title: String,
        pngBase64: String?,
        data: Map<String, String>,
    ): ServerActivity {
        creates++
        rows.values.firstOrNull { it.first.clientId == clientId }?.let { return it.first }
        val id = UUID.randomUUID().toString()
        val created = Instant.now().toString()
        val act = ServerActivity(
            id = id, clientId = clientId, type = type, title = title, createdAt = created,
            imageUrl = "/api/kirti/children/$childId/activities/$id/image", data = data,
        )
        rows[id] = act to (pngBase64?.let { Base64.getDecoder().decode(it) })
        return act
    }

    override suspend fun list(childId: String, type: String?, limit: Int): List<ServerActivity> =
        rows.values.map { it.first }
            .filter { it.imageUrl?.contains("/children/$childId/") == true &&
                (type == null || it.type == type) }
            .sortedByDescending { it.createdAt }
            .take(limit)

    override suspend fun image(imageUrl: String): ByteArray =
        rows.values.firstOrNull { it.first.imageUrl == imageUrl }?.second
            ?: throw KirtiApiException(404, "not_found")

    /**
     * The child id is ignored, and an unknown id is a no-op.
     */
    override suspend fun delete(childId: String, id: String) { rows.remove(id) }
}
