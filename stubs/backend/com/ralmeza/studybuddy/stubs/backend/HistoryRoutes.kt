// Stand-in backend (see TestBackend.kt): the history endpoints history/HistoryJson reads, under
// /api/kirti — a child's homework rows by tab, a homework's transcript, the recent conversations and
// the off-topic turns, all drawn from the homework and sessions KirtiRoutes keeps.
package com.ralmeza.studybuddy.stubs.backend

import com.ralmeza.studybuddy.history.OffTopicItem
import com.ralmeza.studybuddy.history.Transcript
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object HistoryRoutes {
    private val homework get() = TestBackend.state.kirti.homework.values

    fun register(r: Router) {
        r.route("GET", "/api/kirti/children/{c}/history") { c ->
            val rows = mine(c).map { it to tab(it.status) }.filter { c.query["tab"] == null || it.second == c.query["tab"] }
            ok(buildJsonObject { put("homework", JsonArray(rows.map { (h, tab) -> row(h, tab) })) })
        }
        r.route("GET", "/api/kirti/homework/{id}/transcript") { c ->
            val h = TestBackend.state.kirti.homework[c.param("id")] ?: return@route fail(404, "not_found")
            reply(Transcript.serializer(), Transcript(h.id, h.childId, h.transcript))
        }
        r.route("GET", "/api/kirti/children/{c}/conversations") { c ->
            val limit = c.query["limit"]?.toIntOrNull() ?: 20
            val rows = mine(c).filter { it.transcript.isNotEmpty() }.sortedByDescending { it.lastActivityAt }.take(limit)
            ok(buildJsonObject { put("conversations", JsonArray(rows.map { row(it, tab(it.status)) })) })
        }
        r.route("GET", "/api/kirti/children/{c}/offtopic") { c ->
            val items = mine(c).flatMap { h ->
                h.transcript.withIndex().filter { it.value.offTopic }.map { (i, t) ->
                    OffTopicItem(t.at, h.id, t.text, h.transcript.getOrNull(i + 1)?.text.orEmpty())
                }
            }
            ok(buildJsonObject { put("offtopic", wire.encodeToJsonElement(ListSerializer(OffTopicItem.serializer()), items)) })
        }
    }

    private fun mine(c: Call) = homework.filter { it.childId == c.param("c") }.reversed()

    private fun tab(status: String) = when (status) {
        "reading", "ready", "failed" -> "not_started"
        "reported" -> "completed"
        else -> "in_progress"
    }

    private fun row(h: KirtiRoutes.Hw, tab: String) = buildJsonObject {
        val last = h.attempts.lastOrNull()
        put("id", h.id); put("childId", h.childId); put("title", h.title); put("subject", "maths"); put("status", h.status)
        put("createdAt", h.createdAt); last?.score?.let { put("score", it) }; last?.total?.let { put("total", it) }
        put("tab", tab); put("lastActivityAt", h.lastActivityAt); put("turns", h.transcript.size)
        put("childTurns", h.transcript.count { it.fromChild }); put("attempts", h.attempts.size)
        put("offTopicCount", h.transcript.count { it.offTopic })
        h.decision?.let { put("decision", wire.encodeToJsonElement(com.ralmeza.studybuddy.kirti.KDecision.serializer(), it)) }
    }
}
