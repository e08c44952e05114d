package com.ralmeza.studybuddy.kirti

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ralmeza.studybuddy.kirti.voice.KirtiVoice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KirtiSessionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Speaks every sentence at once, so a turn is spoken as soon as it is queued. */
    private class InstantVoice : KirtiVoice {
        val said = mutableListOf<String>()
        override fun speak(text: String, onDone: () -> Unit) { said += text; onDone() }
        override fun enqueue(text: String, onStart: () -> Unit, onDone: () -> Unit) { said += text; onStart(); onDone() }
        override fun stop() {}
        override fun configure(settings: KVoiceSettings) {}
        override fun setVolume(volume: Float) {}
        override fun release() {}
    }

    @After fun demoOff() { KirtiServices.demoMode = false }

    private suspend fun readyHomework(api: KirtiApi): String {
        val id = api.createHomework("child-1", null, listOf(KPageUpload("image/jpeg", "AAAA"))).id
        assertEquals("reading", api.homework(id).status)
        assertEquals("ready", api.homework(id).status)
        return id
    }

    @Test
    fun demoSessionTurnCycleFromStartToTheSheet() = runTest {
        KirtiServices.demoMode = true
        val api = KirtiServices.api(app)
        val id = readyHomework(api)
        val voice = InstantVoice()
        val c = KirtiSessionController(api, voice, backgroundScope, id)
        c.childId = "child-1"
        c.start("main")
        assertEquals(KirtiPhase.TOUCH, c.state.value.phase)
        assertEquals(0, c.state.value.turn?.questionIndex)
        c.sendTyped("seven")
        assertEquals("correct", c.state.value.turn?.verdict)
        assertEquals(1, c.state.value.turn?.questionIndex)
        // The reward the turn carries lands in the shared store the home panel reads.
        val reward = KirtiRewardsJson.rewards(c.state.value.turn)!!
        assertEquals(2, reward.silver)
        RewardsStore.applyTurn("child-1", reward)
        assertEquals(reward.totals, RewardsStore.get("child-1")?.rewards?.coins)
        c.sendTyped("1")
        assertEquals("incorrect", c.state.value.turn?.verdict)
        assertEquals(1, c.state.value.turn?.questionIndex)
        c.sendTyped("4")
        c.sendTyped("3")
        assertEquals(KirtiPhase.ASK_SHEET, c.state.value.phase)
        assertTrue(voice.said.joinToString(" ").contains("What is 9 - 5?"))
    }

    @Test
    fun fixupOfferAcceptedRunsTheFixupRound() = runTest {
        KirtiServices.demoMode = true
        val api = KirtiServices.api(app)
        val id = readyHomework(api)
        val first = KirtiSessionController(api, InstantVoice(), backgroundScope, id)
        first.start("main")
        listOf("7", "4", "0", "0").forEach { first.sendTyped(it) }
        api.submitAttempt(id, listOf(KPageUpload("image/jpeg", "AAAA")))
        api.homework(id)
        assertEquals("fixup_offered", api.homework(id).status)
        val c = KirtiSessionController(api, InstantVoice(), backgroundScope, id)
        c.start(KirtiRules.modeFor("fixup_offered"))
        assertEquals(KirtiPhase.FIXUP_OFFER, c.state.value.phase)
        assertTrue(c.acceptFixup())
        assertEquals("fixup", c.state.value.mode)
        assertEquals(2, c.state.value.turn?.questionIndex)
        c.sendTyped("3")
        assertEquals(KirtiPhase.ASK_SHEET, c.state.value.phase)
    }

    @Test
    fun talkTimeLimitShowsTheRechargeState() = runTest {
        val limited = object : KirtiApi by FakeKirtiApi() {
            override fun turnStream(id: String, req: KTurnRequest): Flow<KStreamEvent> =
                flow { throw KirtiApiException(402, "limit_reached") }
        }
        val id = readyHomework(limited)
        val c = KirtiSessionController(limited, InstantVoice(), backgroundScope, id)
        c.start("main")
        c.sendTyped("7")
        assertEquals(KirtiPhase.ERROR, c.state.value.phase)
        assertTrue(c.state.value.limitReached)
    }
}
