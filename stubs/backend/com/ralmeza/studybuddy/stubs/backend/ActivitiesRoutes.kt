// Stand-in backend (see TestBackend.kt): the endpoints of activities/HttpActivitiesApi — a child's
// activity records (drawings and the like) with their PNG images, kept in memory per child.
package com.ralmeza.studybuddy.stubs.backend

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ActivitiesRoutes {
    class Activity(val childId: String, val doc: JsonObject, val png: ByteArray?)

    class State {
        val activities = ArrayList<Activity>()
    }

    private val st get() = TestBackend.state.activities

    fun register(r: Router) {
        r.route("GET", "/api/kirti/children/{c}/activities") { c ->
            val limit = c.query["limit"]?.toIntOrNull() ?: 50
            val list = st.activities.filter { it.childId == c.param("c") && (c.query["type"] == null || it.doc["type"].text() == c.query["type"]) }
                .reversed().take(limit).map { it.doc }
            ok(buildJsonObject { put("activities", JsonArray(list)) })
        }
        r.route("POST", "/api/kirti/children/{c}/activities") { c ->
            val childId = c.param("c")
            val clientId = c.str("clientId")?.takeIf { it.isNotBlank() } ?: return@route fail(400, "client_id_missing")
            val type = c.str("type") ?: return@route fail(400, "type_missing")
            // A retried upload returns the record made the first time.
            st.activities.firstOrNull { it.childId == childId && it.doc["clientId"].text() == clientId }?.let {
                return@route ok(buildJsonObject { put("activity", it.doc) })
            }
            val id = TestBackend.state.newId("act-")
            val png = c.str("imagePng")?.let { Base64.getDecoder().decode(it) }
            val doc = buildJsonObject {
                put("id", id); put("clientId", clientId); put("type", type); put("title", c.str("title").orEmpty()); put("createdAt", now())
                if (png != null) put("imageUrl", "/api/kirti/children/$childId/activities/$id/image")
                put("data", c.body["data"] as? JsonObject ?: JsonObject(emptyMap()))
            }
            st.activities += Activity(childId, doc, png)
            ok(buildJsonObject { put("activity", doc) })
        }
        r.route("GET", "/api/kirti/children/{c}/activities/{id}/image") { c ->
            val png = find(c)?.png ?: return@route fail(404, "not_found")
            Reply.Bytes(200, "image/png", png)
        }
        r.route("DELETE", "/api/kirti/children/{c}/activities/{id}") { c ->
            val a = find(c) ?: return@route fail(404, "not_found")
            st.activities -= a
            ok()
        }
    }

    private fun find(c: Call) = st.activities.firstOrNull { it.childId == c.param("c") && it.doc["id"].text() == c.param("id") }
}
