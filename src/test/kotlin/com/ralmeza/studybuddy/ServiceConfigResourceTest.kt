/*
 * Reads the bundled service_config raw resource through ServiceConfig.parse and checks that the
 * shipped file has cloud sync switched off. It also checks that the terms text from Plans names
 * the model licence.
 */
package com.ralmeza.studybuddy

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ralmeza.studybuddy.billing.Plans
import com.ralmeza.studybuddy.config.ServiceConfig
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServiceConfigResourceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun bundledServiceConfigParsesThroughItsPinnedId() {
        // use closes the reader even if parsing throws.
        val config = app.resources.openRawResource(R.raw.service_config)
            .bufferedReader().use { ServiceConfig.parse(it.readText()) }
        assertFalse(config.cloudSync.enabled)
        assertTrue(Plans.termsWithLicences(app).contains("Open RAIL-M License"))
    }
}
