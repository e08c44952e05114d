/*
 * Checks AccountSessions with a KeystoreSealer over a shared-preferences slot and a clock read
 * from the mutable now field, so expiry can be moved without waiting.
 */
package com.ralmeza.studybuddy.account

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountSessionsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val sealer = KeystoreSealer()
    private var now = 1_000L
    /**
     * A fresh AccountSessions on each call, so every load rereads the preferences instead of
     * anything held in memory.
     */
    private fun sessions() = AccountSessions(PrefsSlot(app, "session"), sealer) { now }

    @Test
    fun sessionIsSealedAtRestAndDroppedOnceExpired() {
        val session = StoredSession("tok-secret", "fam-1", "p@example.com", expiresAt = 5_000L)
        sessions().save(session)
        val stored = app.getSharedPreferences("session", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("tok-secret"))

        // Cleared so the next assertion proves that load itself sets the bearer.
        AuthSession.bearer = null
        assertEquals(session, sessions().load())
        assertEquals("tok-secret", AuthSession.bearer)

        // A clock equal to expiresAt already counts as expired; the second null shows the dropped
        // session does not come back.
        now = 5_000L
        assertNull(sessions().load())
        assertNull(sessions().load())
    }
}
