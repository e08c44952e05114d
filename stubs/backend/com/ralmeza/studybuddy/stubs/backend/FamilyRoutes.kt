// Stand-in backend (see TestBackend.kt): family backup and restore (data/CloudSyncClient,
// account/StoreFamilyBridge), remote config (data/ConfigClient), error reports (data/ErrorReporter,
// data/CrashLog) and the account calls of data/AccountClient (Google link, classroom connect).
package com.ralmeza.studybuddy.stubs.backend

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object FamilyRoutes {
    private val state get() = TestBackend.state

    /** The config the app bundles, served as the remote one unless a test sets [BackendState.config]. */
    private val bundledConfig by lazy {
        File("src/main/res/raw/service_config.json").takeIf { it.isFile }?.let { Json.parseToJsonElement(it.readText()) }
    }

    fun register(r: Router) {
        r.route("PUT", "/api/families/{id}") { c ->
            val id = c.param("id")
            if (!mayUse(c, id)) return@route fail(403, "Not your family")
            if (c.body["payload"] !is JsonObject) return@route fail(400, "payload missing")
            state.families[id] = c.body
            ok(buildJsonObject { put("ok", true) })
        }
        r.route("GET", "/api/families/{id}") { c ->
            val id = c.param("id")
            if (!mayUse(c, id)) return@route fail(403, "Not your family")
            state.families[id]?.let { ok(it) } ?: fail(404, "No such family")
        }
        r.route("GET", "/api/config") { (state.config ?: bundledConfig)?.let { ok(it) } ?: fail(404, "No config") }
        r.route("POST", "/api/errors") { c ->
            if (c.str("message") == null) return@route fail(400, "message missing")
            state.errors += c.body
            ok()
        }
        r.route("POST", "/api/auth/google") { c ->
            val idToken = c.str("idToken")?.takeIf { it.isNotBlank() } ?: return@route fail(401, "Sign-in failed")
            val familyId = state.googleLinks.getOrPut(idToken) { c.str("familyId") ?: state.newId("fam-") }
            ok(buildJsonObject { put("familyId", familyId) })
        }
        r.route("POST", "/api/classroom/connect") { c ->
            val user = c.str("user") ?: return@route fail(400, "user missing")
            if (c.str("pass").isNullOrEmpty()) return@route fail(401, "Wrong classroom login")
            state.classroomConnects += c.body
            val items = state.classroomWork[user].orEmpty()
            ok(buildJsonObject { put("items", JsonArray(items.map { buildJsonObject { put("title", it) } })) })
        }
    }

    /** A signed-in caller may use only its own family; an anonymous device may use the id it names. */
    private fun mayUse(c: Call, familyId: String): Boolean {
        val email = AccountRoutes.signedIn(c) ?: return true
        return state.accounts[email]?.familyId == familyId || state.googleLinks.containsValue(familyId)
    }
}
