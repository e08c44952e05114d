/*
 * Launches MainActivity through Robolectric's ActivityController for three start-up paths: a
 * shared text, the launch jingle and the developer extras. launch prepares the host and can clear
 * the debuggable flag to act as a release build. It then waits for the stored family to load and
 * drains the main looper a few times, so that work queued on that load has run. Every controller
 * is kept in launched, so stop can pause, stop and destroy each one before it clears the base URL
 * override and stops the backend.
 */
package com.ralmeza.studybuddy

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ralmeza.studybuddy.config.ApiBaseOverride
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.data.FamilyStore
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun launch(intent: Intent, release: Boolean = false): MainActivity {
        TestHost.prepare(context as Application)
        // TestHost.prepare has just set FLAG_DEBUGGABLE; masking it out here is what makes this
        // launch behave as a release build.
        if (release) context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        return Robolectric.buildActivity(MainActivity::class.java, intent.setClass(context, MainActivity::class.java))
            .also { launched += it }.setup().get().also { activity ->
                // Until the stored family has loaded and what waits on it has run.
                val until = System.currentTimeMillis() + 10_000
                // loadedState stays null until the family store's first read. The 10-second cap
                // keeps a hang from blocking forever, and the looper passes below run whatever was
                // queued once the family loaded.
                while (activity.app.loadedState.value == null && System.currentTimeMillis() < until) Thread.sleep(20)
                repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            }
    }

    private val launched = ArrayList<ActivityController<MainActivity>>()

    @After
    fun stop() {
        launched.forEach { it.pause().stop().destroy() }
        ApiBaseOverride.save(context, null)
        TestBackend.stop()
    }

    @Test
    fun sharedTextBecomesThePendingShare() {
        val activity = launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Q1. 3 + 4 = ?"))
        assertEquals(PendingShare.Text("Q1. 3 + 4 = ?"), activity.app.pendingShare)
    }

    @Test
    fun jinglePlaysOnAFreshLaunchOnlyWhenTheFamilySettingIsOn() {
        val players = ArrayList<ShadowMediaPlayer>()
        // Every player gets a fixed duration and no preparation delay so it can reach STARTED; the
        // create listener collects each player's shadow.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        runBlocking { FamilyStore(context).update { FamilyState(jingleOn = false) } }
        launch(Intent(Intent.ACTION_MAIN))
        // With the setting off, no MediaPlayer is created at all.
        assertTrue(players.isEmpty())

        runBlocking { FamilyStore(context).update { it.copy(jingleOn = true) } }
        launch(Intent(Intent.ACTION_MAIN))
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
    }

    @Test
    fun developerExtrasPointTheAppAtTheLocalBackendAndTurnOnListening() {
        val base = TestBackend.start()
        // Any app may start the activity: a release build keeps its backend whatever the extra says.
        launch(Intent(Intent.ACTION_MAIN).putExtra("apiBase", "$base/"), release = true)
        // The release launch carried the extra but must leave nothing in the debug_api
        // preferences.
        assertEquals(null, context.getSharedPreferences("debug_api", Context.MODE_PRIVATE).getString("apiBase", null))
        val activity = launch(Intent(Intent.ACTION_MAIN).putExtra("apiBase", "$base/").putExtra("alwaysListen", true))
        // The saved value lacks the trailing slash that the extra ended with.
        assertEquals(base, context.getSharedPreferences("debug_api", Context.MODE_PRIVATE).getString("apiBase", null))
        assertTrue(activity.app.cloudSyncEnabled)
        assertTrue(KirtiServices.alwaysListen)
        // P14's "Send a crash report" reaches the backend in this same run, with its crumbs.
        var sent: Boolean? = null
        CrashLog.sendNow { sent = it }
        val until = System.currentTimeMillis() + 10_000
        // Sleeps without idling the looper for up to 10 seconds; a time-out leaves sent null and
        // fails the equality check below.
        while (sent == null && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(true, sent)
        assertTrue(TestBackend.state.errors.any { it.toString().contains("send logs pressed") })
    }
}
