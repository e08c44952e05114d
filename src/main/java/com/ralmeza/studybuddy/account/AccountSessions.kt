package com.ralmeza.studybuddy.account

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * The persisted session carrier: the token at rest goes through the
 * [SealedSlot]/[Sealer] seam, and the active session is mirrored into
 * [AuthSession].
 */
class AccountSessions(
    private val slot: SealedSlot,
    private val sealer: Sealer,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Extra fields in a stored blob are ignored rather than failing the decode.
    private val json = Json { ignoreUnknownKeys = true }

    // Volatile so every thread reads the latest session set by [apply] or [clear].
    @Volatile
    private var active: StoredSession? = null

    /** Open the slot and prime [AuthSession]. */
    fun load(): StoredSession? {
        val blob = slot.read() ?: return null
        val session = runCatching {
            sealer.open(blob)?.let { json.decodeFromString(StoredSession.serializer(), it) }
        }.getOrNull()
        // An expiry equal to now counts as dead.
        if (session == null || session.token.isBlank() || session.expiresAt <= now()) {
            // No session, a corrupt blob, or a dead token → clear the slot.
            slot.write(null)
            return null
        }
        apply(session)
        return session
    }

    // A missing or expired cached session falls back to the slot. That re-read clears the slot
    // when the stored token has also expired.
    fun current(): StoredSession? = active?.takeIf { it.expiresAt > now() } ?: load()

    fun save(s: StoredSession) {
        // Persist the sealed form first, then mirror it into memory and [AuthSession].
        slot.write(sealer.seal(json.encodeToString(StoredSession.serializer(), s)))
        apply(s)
    }

    fun clear() {
        active = null
        slot.write(null)
        AuthSession.bearer = null
        AuthSession.familyId = null
        AuthSession.email = null
    }

    private fun apply(session: StoredSession) {
        active = session
        AuthSession.bearer = session.token
        AuthSession.familyId = session.familyId
        AuthSession.email = session.email
    }

    companion object {
        fun create(context: Context): AccountSessions =
            AccountSessions(PrefsSlot(context, "session"), KeystoreSealer())
    }
}
