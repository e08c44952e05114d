// Stand-in backend (see TestBackend.kt): the account endpoints of account/HttpAccountApi and
// account/HttpPasswordAuthApi — email codes (the code comes back as devCode), password accounts,
// sessions, re-auth, child deletion with its grace period, and the parent profile.
package com.ralmeza.studybuddy.stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.security.SecureRandom

object AccountRoutes {
    private const val CODE_TTL_SEC = 1800
    private const val RESEND_SEC = 30
    const val GRACE_MS = 7L * 24 * 3600 * 1000
    private val random = SecureRandom()

    private val state get() = TestBackend.state

    fun register(r: Router) {
        r.route("GET", "/api/auth/methods") { ok(buildJsonObject { put("password", true); put("emailCode", state.emailCodeSignIn); put("google", true) }) }
        r.route("POST", "/api/auth/email/start") { c ->
            val email = c.email() ?: return@route fail(400, "Enter your email")
            val code = newCode(state.emailCodes, email) ?: return@route wait(state.emailCodes.getValue(email))
            ok(buildJsonObject { put("resendInSec", RESEND_SEC); put("devCode", code) })
        }
        r.route("POST", "/api/auth/email/verify") { c ->
            val email = c.email() ?: return@route fail(400, "Enter your email")
            check(state.emailCodes, email, c.str("code"))?.let { return@route it }
            val existing = state.accounts[email]
            login(existing ?: newAccount(email, c.str("deviceFamilyId")), isNew = existing == null)
        }
        r.route("POST", "/api/auth/password/register") { c ->
            val email = c.email() ?: return@route fail(400, "Enter your email")
            val password = c.str("password").orEmpty()
            if (password.length < 8) return@route fail(400, "Use at least 8 characters for the password")
            val existing = state.accounts[email]
            if (existing?.password != null) return@route fail(409, "An account with this email already exists")
            val account = existing ?: newAccount(email, c.str("deviceFamilyId"))
            account.password = password
            login(account, isNew = existing == null)
        }
        r.route("POST", "/api/auth/password/login") { c ->
            val account = c.email()?.let { state.accounts[it] }
            if (account?.password == null || account.password != c.str("password")) return@route fail(401, "Wrong email or password")
            login(account, isNew = false)
        }
        r.route("POST", "/api/auth/password/forgot") { c ->
            val email = c.email() ?: return@route fail(400, "Enter your email")
            // The answer is the same whether or not the account exists; only existing ones get a code.
            val code = if (state.accounts.containsKey(email)) {
                newCode(state.resetCodes, email) ?: return@route wait(state.resetCodes.getValue(email))
            } else null
            ok(buildJsonObject {
                put("expiresInSec", CODE_TTL_SEC); put("resendInSec", RESEND_SEC)
                if (code != null) put("devCode", code)
            })
        }
        r.route("POST", "/api/auth/password/reset") { c ->
            val email = c.email() ?: return@route fail(400, "Enter your email")
            check(state.resetCodes, email, c.str("code"))?.let { return@route it }
            val password = c.str("newPassword").orEmpty()
            if (password.length < 8) return@route fail(400, "Use at least 8 characters for the password")
            val account = state.accounts.getValue(email)
            account.password = password
            state.sessions.values.removeIf { it == email }
            ok(buildJsonObject { put("email", account.email) })
        }
        r.route("POST", "/api/auth/logout") { c -> state.sessions.remove(c.bearer); ok() }
        r.route("POST", "/api/auth/reauth") { c ->
            val email = signedIn(c) ?: return@route fail(401, "Sign in again")
            check(state.emailCodes, email, c.str("code"))?.let { return@route it }
            val token = token()
            state.reauthTokens[token] = email
            ok(buildJsonObject { put("reauthToken", token) })
        }
        r.route("POST", "/api/children/{id}/delete") { c ->
            val email = signedIn(c) ?: return@route fail(401, "Sign in again")
            if (state.reauthTokens.remove(c.str("reauthToken").orEmpty()) != email) {
                return@route fail(403, "Confirm with the code from your email", "reauthRequired" to JsonPrimitive(true))
            }
            val childId = c.param("id")
            val account = state.accounts.getValue(email)
            val current = deletion(childId)
            if (current?.status == "pending") return@route fail(409, "Already scheduled", "purgeAt" to JsonPrimitive(current.purgeAt))
            val child = children(account.familyId).firstOrNull { it["id"].text() == childId }
                ?: return@route fail(404, "No such child")
            val d = BackendState.Deletion(childId, child["name"].text(), System.currentTimeMillis() + GRACE_MS)
            state.deletions[childId] = d
            ok(d.json())
        }
        r.route("POST", "/api/children/{id}/restore") { c ->
            signedIn(c) ?: return@route fail(401, "Sign in again")
            val d = deletion(c.param("id"))
            when (d?.status) {
                "pending" -> { d.status = "restored"; ok() }
                "purged" -> fail(410, "This child was already removed")
                else -> fail(404, "Nothing to restore")
            }
        }
        r.route("GET", "/api/children/deleted") { c ->
            val email = signedIn(c) ?: return@route fail(401, "Sign in again")
            val mine = children(state.accounts.getValue(email).familyId).map { it["id"].text() }.toSet()
            val pending = state.deletions.keys.mapNotNull { deletion(it) }.filter { it.status == "pending" && it.childId in mine }
            ok(buildJsonObject { put("pending", JsonArray(pending.map { it.json() })) })
        }
        r.route("GET", "/api/children/{id}/deletion") { c ->
            signedIn(c) ?: return@route fail(401, "Sign in again")
            ok(buildJsonObject { put("status", deletion(c.param("id"))?.status ?: "none") })
        }
        r.route("GET", "/api/profile") { c ->
            val email = signedIn(c) ?: return@route fail(401, "Sign in again")
            ok(state.accounts.getValue(email).profile())
        }
        r.route("PUT", "/api/profile") { c ->
            val email = signedIn(c) ?: return@route fail(401, "Sign in again")
            val mobile = c.str("mobile").orEmpty().filter { it.isDigit() || it == '+' }
            if (mobile.isNotEmpty() && mobile.count { it.isDigit() } !in 7..15) return@route fail(400, "Enter a valid mobile number")
            val account = state.accounts.getValue(email)
            account.mobile = mobile.ifEmpty { null }
            ok(account.profile())
        }
    }

    /** The email a bearer token belongs to, or null. */
    fun signedIn(c: Call): String? = c.bearer?.let { state.sessions[it] }

    /** The family of the caller: its session's family, else the X-Family-Id header. */
    fun familyOf(c: Call): String? = signedIn(c)?.let { state.accounts[it]?.familyId } ?: c.header("X-Family-Id")

    /** The children of a family, as its last synced payload holds them. */
    fun children(familyId: String): List<JsonObject> =
        (state.families[familyId]?.get("payload") as? JsonObject)?.get("children")?.jsonArray?.map { it.jsonObject }.orEmpty()

    private fun Call.email(): String? = str("email")?.trim()?.lowercase()?.takeIf { '@' in it }

    private fun newAccount(email: String, deviceFamilyId: String?): BackendState.Account =
        BackendState.Account(email, deviceFamilyId?.takeIf { it.isNotBlank() } ?: state.newId("fam-")).also { state.accounts[email] = it }

    private fun login(account: BackendState.Account, isNew: Boolean): Reply {
        val token = token()
        state.sessions[token] = account.email
        return ok(buildJsonObject {
            put("token", token); put("familyId", account.familyId); put("email", account.email); put("isNew", isNew)
            put("expiresAt", System.currentTimeMillis() / 1000 + 30L * 24 * 3600)
        })
    }

    /** A new 6-digit code for [email], or null while the last one may not be resent yet. */
    private fun newCode(codes: HashMap<String, BackendState.Code>, email: String): String? {
        val now = System.currentTimeMillis()
        codes[email]?.let { if (now < it.expiresAt - (CODE_TTL_SEC - RESEND_SEC) * 1000L) return null }
        val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
        codes[email] = BackendState.Code(code, now + CODE_TTL_SEC * 1000L)
        return code
    }

    private fun wait(code: BackendState.Code): Reply {
        val sec = ((code.expiresAt - (CODE_TTL_SEC - RESEND_SEC) * 1000L - System.currentTimeMillis()) / 1000 + 1).toInt()
        return fail(429, "Please wait before asking for another code", "retryInSec" to JsonPrimitive(sec))
    }

    /** Null when [typed] is the live code for [email] (which is then used up), else the error reply. */
    private fun check(codes: HashMap<String, BackendState.Code>, email: String, typed: String?): Reply? {
        val code = codes[email]
        if (code == null || code.expiresAt < System.currentTimeMillis() || code.attemptsLeft <= 0) {
            return fail(400, "That code has expired", "attemptsLeft" to JsonPrimitive(0))
        }
        if (code.code != typed) {
            code.attemptsLeft--
            return fail(400, "That code is wrong", "attemptsLeft" to JsonPrimitive(code.attemptsLeft))
        }
        codes.remove(email)
        return null
    }

    /** A pending deletion past its purge time reads as purged. */
    private fun deletion(childId: String): BackendState.Deletion? = state.deletions[childId]?.also {
        if (it.status == "pending" && it.purgeAt <= System.currentTimeMillis()) it.status = "purged"
    }

    private fun token(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun BackendState.Deletion.json() = buildJsonObject {
        put("childId", childId); childName?.let { put("childName", it) }; put("purgeAt", purgeAt)
    }

    private fun BackendState.Account.profile() = buildJsonObject { put("email", email); mobile?.let { put("mobile", it) } }
}
