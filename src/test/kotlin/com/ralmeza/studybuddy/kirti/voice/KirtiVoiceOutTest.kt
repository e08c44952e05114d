package com.ralmeza.studybuddy.kirti.voice

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KirtiVoiceOutTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun phoneVoiceSpeaksQueuedSentencesInOrderAndCompletesEach() {
        val voice = AndroidTtsVoice(app)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val events = mutableListOf<String>()
        // Both sentences arrive while the engine is still binding: they are parked, then spoken.
        voice.enqueue("One plus one.", {}, { events += "done 1" })
        voice.enqueue("Is two.", {}, { events += "done 2" })
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        assertEquals(listOf("One plus one.", "Is two."), shadowOf(tts).spokenTextList)
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).queueMode)
        // The shadow engine reports each utterance done as it is spoken.
        assertEquals(listOf("done 1", "done 2"), events)
    }

    @Test
    fun buddyVoiceWithoutItsModelFallsBackToThePhoneVoice() {
        val voice = SupertonicVoice.shared(app)
        // The phone voice is the process-wide one, which an earlier test may already have built.
        val phone = AndroidTtsVoice::class.java.getDeclaredField("tts")
            .apply { isAccessible = true }.get(AndroidTtsVoice.shared(app)) as TextToSpeech
        shadowOf(phone).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        var done = false
        voice.speak("Hello Asha") { done = true }
        idle()
        assertEquals("Hello Asha", shadowOf(phone).lastSpokenText)
        assertEquals(true, done)
    }
}
