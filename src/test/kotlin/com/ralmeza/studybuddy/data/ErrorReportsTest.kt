/*
 * Checks that an error report and a manual log send both reach the backend that the bundled
 * service config points to, through the saved override. The override is saved before the config is
 * read, and both reporters are installed from that base. One error is logged and a send is
 * started, then a polling loop waits for both posts to arrive.
 */
package com.ralmeza.studybuddy.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ralmeza.studybuddy.R
import com.ralmeza.studybuddy.config.ApiBaseOverride
import com.ralmeza.studybuddy.config.ServiceConfig
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ErrorReportsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Clears the stored override and stops the backend, so neither outlives this test.
     */
    @After
    fun stop() {
        ApiBaseOverride.save(app, null)
        TestBackend.stop()
    }

    @Test
    fun errorsAndSentLogsArePostedWithTheirCrumbsToTheConfiguredBackend() {
        ApiBaseOverride.save(app, TestBackend.start())
        // As the application installs them: from the bundled config, which the override points here.
        val base = app.resources.openRawResource(R.raw.service_config)
            .bufferedReader().use { ServiceConfig.parse(it.readText()) }.cloudSync.baseUrl
        ErrorReporter.install(base, "1.0", "robolectric")
        CrashLog.install(app, base, "1.0", "robolectric")

        ErrorReporter.logError("mic failed", IllegalStateException("no mic"))
        var sent: Boolean? = null
        CrashLog.sendNow { sent = it }
        val until = System.currentTimeMillis() + 10_000
        // Stops once the send callback has fired and two error bodies have arrived, or at the
        // 10-second deadline. Each pass sleeps 20 ms.
        while ((sent == null || TestBackend.state.errors.size < 2) && System.currentTimeMillis() < until) Thread.sleep(20)

        assertEquals(true, sent)
        val bodies = TestBackend.state.errors.map { it.toString() }
        assertTrue(bodies.any { it.contains("mic failed") && it.contains("no mic") })
        // One body must carry both the send's label and its crumb.
        assertTrue(bodies.any { it.contains("Sent from parent settings") && it.contains("send logs pressed") })
    }
}
