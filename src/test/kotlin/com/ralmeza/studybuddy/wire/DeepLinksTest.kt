/*
 * Under Robolectric, so Android Intents work, checks that DeepLinks holds a report push's route
 * through a later plain launch and clears it only on consume.
 */
package com.ralmeza.studybuddy.wire

import android.app.Application
import android.content.Intent
import com.ralmeza.studybuddy.kirti.KirtiRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeepLinksTest {
    @Test
    fun reportPushIsHeldUntilConsumedAndAPlainLaunchKeepsIt() {
        DeepLinks.offer(Intent().putExtra("type", "kirti_report").putExtra("homeworkId", "hw-7"))
        // A launch intent without a type extra must leave the hw-7 report route pending.
        DeepLinks.offer(Intent(Intent.ACTION_MAIN))
        assertEquals(KirtiRules.Routes.report("hw-7"), DeepLinks.pending.value)
        DeepLinks.consume()
        assertNull(DeepLinks.pending.value)
    }
}
