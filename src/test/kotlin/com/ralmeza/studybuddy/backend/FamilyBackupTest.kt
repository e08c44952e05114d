package com.ralmeza.studybuddy.backend

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ralmeza.studybuddy.config.ApiBaseOverride
import com.ralmeza.studybuddy.config.ServiceConfig
import com.ralmeza.studybuddy.data.CloudSyncClient
import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FamilyBackupTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun stop() = TestBackend.stop()

    @Test
    fun backupPushedToTheOverrideBaseComesBackOnRestore() = runBlocking {
        ApiBaseOverride.save(app, TestBackend.start())
        val config = ServiceConfig.parse(app.resources.openRawResource(com.ralmeza.studybuddy.R.raw.service_config).bufferedReader().readText())
        val client = CloudSyncClient(config.cloudSync, "test")
        val state = FamilyState(familyId = "fam-1", consentGiven = true, chosenPlan = "family")

        assertTrue(client.push(state))
        assertEquals(state, client.pull("fam-1"))
    }
}
