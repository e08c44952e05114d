/*
 * Starts MainActivity by hand through ActivityScenario, so each test can choose how the app is
 * opened: a plain launch, a share intent, or a new intent delivered to the running activity. The
 * family rule seeds Asha with one task for today. An empty compose rule attaches to whatever
 * activity the scenario starts, and the scenario is closed after each test. The two microphone
 * tests reach the same mic screen by different routes, answering the permission request or the
 * speech recognizer through Robolectric shadows.
 */
package com.ralmeza.studybuddy.child

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.ralmeza.studybuddy.MainActivity
import com.ralmeza.studybuddy.data.MyDayTask
import java.time.LocalDate
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Child jobs that start from how the app is opened: a reminder (C29), a share (A2 -> C34), and the mic screen (C31). */
@RunWith(RobolectricTestRunner::class)
class ChildLaunchJobsTest {
    @get:Rule(order = 0) val family = ChildFamily { f ->
        f.copy(myDay = listOf(MyDayTask("t1", "asha", LocalDate.now().toString(), "practice", "Count to 20")))
    }
    /**
     * Empty, because the activity comes from launch below and not from the rule.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        // setClass keeps the given action, type and extras while pointing the intent at
        // MainActivity.
        scenario = ActivityScenario.launch(intent.setClass(family.app, MainActivity::class.java))
    }

    /**
     * scenario stays null until launch is called, hence the safe call.
     */
    @After fun close() { scenario?.close() }

    @Test
    fun reminderOpensTheSheetAfterThePinAndSnoozes() {
        launch()
        // The picker must be showing before the reminder's intent arrives.
        compose.waitFor("Who's learning?")
        // The notification's tap, delivered to the running (single-task) activity as the host does.
        val tap = Intent(Intent.ACTION_MAIN).putExtra("open", "C29").putExtra("openChild", "asha")
        // onNewIntent goes to the activity already running, with extras naming screen C29 and
        // child asha.
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
        compose.waitFor("Hi Asha!")                                             // C02 for the notified child
        "1234".forEach { compose.tap(it.toString()) }
        compose.waitFor("Ready to learn a little?")                            // C29
        compose.tap("In 10 minutes")
        // single() relies on the seed holding exactly one task.
        compose.idleUntil { family.state.myDay.single().snoozes == 1 }
        compose.waitFor("1 little task")                                        // back on My Day
    }

    @Test
    fun sharedTextReachesKirtiCaptureAsAPage() {
        // The newline splits the text into the two lines that the preview counts.
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Q1. 3 + 4 = ?\nQ2. 9 - 2 = ?"))
        compose.waitFor("Pick who gets the shared homework")                   // C01
        // home = false, because after the PIN this flow goes to the share preview rather than the
        // home.
        compose.signIn("Asha", "1234", home = false)
        compose.waitFor("2 lines · preview before adding")                     // C34
        compose.tap("Add to my homework")
        // The read button must exist and also be enabled.
        compose.waitFor(hasTestTag("kirti-read") and isEnabled())
    }

    @Test
    fun deniedMicrophoneOpensTheMicScreen() {
        launch()
        compose.signIn("Asha", "1234")
        compose.tap("Talk to Buddy")
        compose.tap("Say it")
        // The shadow records the request the screen made. Replying with that request's own code
        // lets the activity match the answer to it.
        scenario!!.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(asked.requestCode, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitFor("Buddy can't hear you")                                 // C31
        compose.tap("Type instead")
        compose.waitFor("My answer")
    }

    @Test
    fun recognizerMissingThePermissionOpensTheMicScreen() {
        // With the permission already granted the app asks for nothing, so the failure comes from
        // the recognizer instead.
        shadowOf(family.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        // Registers a service answering RecognitionService.SERVICE_INTERFACE, which is how Android
        // decides that speech recognition is available.
        shadowOf(family.app.packageManager).apply {
            addServiceIfNotPresent(recognizer)
            addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        launch()
        compose.signIn("Asha", "1234")
        compose.tap("Talk to Buddy")
        compose.waitFor("Getting your first question ready")
        // Finishes text-to-speech setup with SUCCESS, so Buddy can speak the first question and
        // then listen.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.waitFor("Stop listening")                                       // the question asked, Buddy listens
        // The recognizer reports a missing permission even though the app holds it, and this must
        // lead to the same mic screen.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        compose.waitFor("Buddy can't hear you")                                 // C31
    }
}
