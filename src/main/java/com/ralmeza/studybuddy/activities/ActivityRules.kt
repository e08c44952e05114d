/*
 * Pure rules for lists of ActivityRecord: per-child filtering, choosing uploads, adding and
 * updating by clientId, and reconciling with a server listing. Each function returns a new list,
 * so callers must store the result.
 */
package com.ralmeza.studybuddy.activities

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object ActivityRules {

    const val MAX_PNG_BYTES = 1_900_000
    const val LIST_LIMIT = 50
    const val MAX_REFUSED = 5
    val IST: ZoneId = ZoneId.of("Asia/Kolkata")

    fun fileName(clientId: String): String = "$clientId.png"

    /**
     * A null type matches every type, and results are ordered newest first by createdAt.
     */
    fun forChild(
        all: List<ActivityRecord>,
        childId: String,
        type: String? = null
    ): List<ActivityRecord> = all
        .filter { it.childId == childId && (type == null || it.type == type) }
        .sortedByDescending { it.createdAt }

    /**
     * A record is pending only when it is ready, not yet uploaded, refused fewer than MAX_REFUSED
     * times and has a local file.
     */
    fun pending(all: List<ActivityRecord>): List<ActivityRecord> =
        all.filter { it.ready && !it.uploaded && it.refused < MAX_REFUSED && it.localPath != null }

    /**
     * Adding a record whose clientId already exists returns the list unchanged and keeps the old
     * record.
     */
    fun add(all: List<ActivityRecord>, r: ActivityRecord): List<ActivityRecord> =
        if (all.any { it.clientId == r.clientId }) all else all + r

    fun update(
        all: List<ActivityRecord>,
        clientId: String,
        f: (ActivityRecord) -> ActivityRecord
    ): List<ActivityRecord> =
        all.map { if (it.clientId == clientId) f(it) else it }

    /**
     * If server is null, or one of its fields is null, the existing serverId or imageUrl is kept,
     * and uploaded is set either way.
     */
    fun markUploaded(
        all: List<ActivityRecord>,
        clientId: String,
        server: ServerActivity?
    ): List<ActivityRecord> = update(all, clientId) { r ->
        r.copy(
            serverId = server?.id ?: r.serverId,
            imageUrl = server?.imageUrl ?: r.imageUrl,
            uploaded = true
        )
    }

    /**
     * complete defaults to true only when fewer than LIST_LIMIT items came back, so 49 items
     * counts as complete but 50 does not.
     */
    fun merge(
        all: List<ActivityRecord>,
        childId: String,
        server: List<ServerActivity>,
        complete: Boolean = server.size < LIST_LIMIT
    ): List<ActivityRecord> {
        // Server items without a client id are keyed by their server id.
        fun key(a: ServerActivity) = a.clientId.ifBlank { a.id }
        val serverByClientId = server.associateBy(::key)
        val mine = all.filter { it.childId == childId }

        // Matched records take the server id and image, keep a nonblank local title, and merge
        // data with local values winning on shared keys.
        val merged = mine.mapNotNull { r ->
            when (val s = serverByClientId[r.clientId]) {
                // An uploaded record the server no longer lists is dropped only when the listing
                // is complete, while records not yet uploaded are always kept.
                null -> if (r.uploaded && complete) null else r
                else -> r.copy(
                    title = r.title.ifBlank { s.title },
                    serverId = s.id,
                    imageUrl = s.imageUrl ?: r.imageUrl,
                    data = s.data + r.data,
                    ready = true,
                    uploaded = true
                )
            }
        }
        val knownClientIds = mine.map { it.clientId }.toSet()
        // Server items whose key matches none of this child's client ids become new uploaded
        // records.
        val fresh = server.filter { key(it) !in knownClientIds }.map { s ->
            ActivityRecord(
                clientId = key(s),
                childId = childId,
                type = s.type,
                title = s.title,
                createdAt = s.createdAt,
                serverId = s.id,
                imageUrl = s.imageUrl,
                data = s.data,
                uploaded = true
            )
        }

        // Other children's records come first, then this child's merged records and then the new
        // ones.
        return all.filter { it.childId != childId } + merged + fresh
    }

    /**
     * createdAt is read as an ISO instant in IST, and an unparseable string gives an empty label.
     */
    fun dayLabel(createdAt: String, today: LocalDate = LocalDate.now(IST)): String =
        runCatching { Instant.parse(createdAt).atZone(IST).toLocalDate() }
            .getOrNull()
            ?.let {
                when (it) {
                    today -> "Today"
                    today.minusDays(1) -> "Yesterday"
                    else -> it.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
                }
            } ?: ""

    fun details(r: ActivityRecord): List<String> =
        ActivityTypes.of(r.type).describe(r.data)

    /**
     * This shrinks by a quarter with integer division and never goes below 320, so 1000 gives 750,
     * and 400 gives 300, which is raised to 320.
     */
    fun nextSide(side: Int): Int = (side * 3 / 4).coerceAtLeast(320)
}
