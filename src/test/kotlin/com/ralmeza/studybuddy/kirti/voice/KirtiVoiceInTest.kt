package com.ralmeza.studybuddy.kirti.voice

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KirtiVoiceInTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun missingListeningModelIsScheduledForDownload() {
        // No network: the download waits in WorkManager instead of running.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        assertFalse(VoskModels.isReady(app))
        VoskModels.download(app)
        assertEquals(VoskModelState.Queued, VoskModels.state.value)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(VoskModelWorker.UNIQUE).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }

    @Test
    fun earsWithoutTheirModelTellTheChildToTypeInstead() {
        var failure: String? = null
        VoskEars(app).listen(EarsListener(onResult = {}, onFailure = { failure = it }))
        val until = System.currentTimeMillis() + 5_000
        while (failure == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(VoskEars.MODEL_DOWNLOADING, failure)
    }

    @Test
    fun wavFileFeedsItsPcmThenSilenceThenEnds() {
        val wav = Wav.encode(FloatArray(1600) { 0.5f }, 16_000)
        val source = WavSource(wav, pace = false)
        assertEquals(16_000, source.rate)
        val buf = ByteArray(3200)
        assertEquals(3200, source.read(buf))
        assertEquals(16383, (buf[0].toInt() and 0xff) or (buf[1].toInt() shl 8))
        var total = 3200
        while (true) { val n = source.read(buf); if (n < 0) break; total += n }
        // 100 ms of speech, then 1.5 s of trailing silence so the recognizer can close the utterance.
        assertEquals(3200 + 48_000, total)
    }

    @Test
    fun spokenNumbersAndDigitsCountAsTheSameAnswer() {
        assertTrue(BargeIn.similar("twenty one", "21"))
        assertTrue(BargeIn.isMostlyEcho("the answer is twenty one", "The answer is 21."))
        assertTrue(Utterance.answerShaped("one hundred and five"))
        assertTrue(VoskAudio.grammar(emptyList()).contains("\"one hundred and five\""))
    }
}
