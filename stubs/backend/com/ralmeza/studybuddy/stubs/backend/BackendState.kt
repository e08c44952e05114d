// Stand-in backend (see TestBackend.kt): the in-memory state of every area, one instance per start.
package com.ralmeza.studybuddy.stubs.backend

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.atomic.AtomicLong

class BackendState {
    private val ids = AtomicLong()
    fun newId(prefix: String): String = "$prefix${ids.incrementAndGet()}"

    /** Every request seen, as "METHOD uri -> status". */
    val log: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    // ----- accounts ----------------------------------------------------------
    class Account(val email: String, val familyId: String, var password: String? = null, var mobile: String? = null)
    class Code(val code: String, val expiresAt: Long, var attemptsLeft: Int = 5)
    class Deletion(val childId: String, val childName: String?, val purgeAt: Long, var status: String = "pending")

    val accounts = HashMap<String, Account>()          // by lower-case email
    val emailCodes = HashMap<String, Code>()           // sign-in codes by email
    val resetCodes = HashMap<String, Code>()           // forgot-password codes by email
    val sessions = HashMap<String, String>()           // bearer token -> email
    val reauthTokens = HashMap<String, String>()       // reauth token -> email
    val deletions = HashMap<String, Deletion>()        // by child id
    /** Whether GET /api/auth/methods offers email codes (the app then prefers them to passwords). */
    var emailCodeSignIn = true

    // ----- family sync, errors, config --------------------------------------
    /** The last PUT body of each family ({appVersion, payload}). */
    val families = HashMap<String, JsonObject>()
    val errors: MutableList<JsonObject> = java.util.Collections.synchronizedList(ArrayList())
    /** The body GET /api/config answers; null gives 404. */
    var config: JsonElement? = null
    /** Google id tokens -> family id. */
    val googleLinks = HashMap<String, String>()
    val classroomConnects = ArrayList<JsonObject>()

    // ----- the other areas, each kept by its routes file ---------------------
    val kirti = KirtiRoutes.State()
    val rewards = RewardsRoutes.State()
    val job81 = Job81Routes.State()
    val activities = ActivitiesRoutes.State()
    val usage = UsageRoutes.State()
    /** Coursework titles a classroom user sees (set by tests). */
    val classroomWork = HashMap<String, List<String>>()
}
