/*
 * Drives AppViewModel against a local TestBackend to check that a new family is backed up to the
 * overridden base URL and can be restored after a local wipe. The override is saved and then
 * loaded before the view model is built. await pumps the main looper while it polls, because the
 * sync work resumes there.
 */
package com.ralmeza.studybuddy

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ralmeza.studybuddy.config.ApiBaseOverride
import com.ralmeza.studybuddy.data.ErrorReporter
import com.ralmeza.studybuddy.data.Mascot
import com.ralmeza.studybuddy.data.Pins
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppViewModelCloudTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Polls done for up to 10 seconds, idling the main looper each round; on time-out it returns
     * quietly and leaves the assertions that follow to report the failure.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @After
    fun stop() {
        ApiBaseOverride.save(app, null)
        TestBackend.stop()
    }

    @Test
    fun familyIsBackedUpToTheOverriddenBackendAndRestoredFromIt() {
        ApiBaseOverride.save(app, TestBackend.start() + "/")
        ApiBaseOverride.load(app)
        val vm = AppViewModel(app)
        vm.updateFamily { it.copy(parentPin = Pins.create("2468")) }
        vm.addChild("Asha", 2, "", Mascot.GIRL, "1357", "2018-04-01") {}

        // The sync collector registers the family with a first backup and pushes the new child.
        await { TestBackend.state.families.values.any { it.toString().contains("Asha") } }
        val familyId = vm.state.value.familyId
        assertTrue(TestBackend.state.families.getValue(familyId).toString().contains("Asha"))
        assertEquals(familyId, ErrorReporter.familyId)

        // Stays null until restoreFromCloud's callback reports, so the wait below ends on success
        // or failure alike.
        var restored: Boolean? = null
        vm.deleteAllData {}
        await { vm.state.value.children.isEmpty() }
        vm.restoreFromCloud(familyId) { restored = it }
        await { restored != null }
        assertEquals(listOf("Asha"), vm.state.value.children.map { it.name })
        // The restored child's PIN must still check out against the one set before the wipe.
        assertTrue(vm.verifyChildPin(vm.state.value.children.single().id, "1357"))
    }
}
