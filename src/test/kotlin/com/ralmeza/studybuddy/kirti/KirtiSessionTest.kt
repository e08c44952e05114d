/*
 * Runs KirtiSessionController through whole sessions with InstantVoice, so every spoken line
 * completes at once and is recorded. Two tests use HttpKirtiApi on the test backend. One follows a
 * streamed turn cycle through to the sheet request, the reward store and the talk-time meter; the
 * other shrinks the plan so a turn hits the limit. The third uses the demo-mode API for a fixup
 * offer that is accepted after a marked sheet. Controllers run in runTest's backgroundScope, and
 * each test reads their state flow after every call.
 */
package com.ralmeza.studybuddy.kirti

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext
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
    private val page = KPageUpload("image/jpeg", "AAAA")

    /**
     * demoMode is process-wide, so it is reset here for the next test.
     */
    @After fun tearDown() {
        TestBackend.stop()
        KirtiServices.demoMode = false
    }

    /**
     * Creates a two-page homework and checks that the first read reports reading and the second
     * reports ready.
     */
    private suspend fun readyHomework(api: KirtiApi, childId: String): String {
        val id = api.createHomework(childId, "Sums", listOf(page, page)).id
        assertEquals("reading", api.homework(id).status)
        assertEquals("ready", api.homework(id).status)
        return id
    }

    @Test
    fun streamedSessionTurnCycleFromStartToTheSheet() = runTest {
        val api = HttpKirtiApi(TestBackend.start())
        val id = readyHomework(api, "child-s")
        val voice = InstantVoice()
        var now = 0L
        // The clock adds 100 on every read, so successive reads return 100, 200, 300 and so on.
        val c = KirtiSessionController(api, voice, backgroundScope, id, clock = { now += 100; now })
        c.childId = "child-s"
        c.start("main")
        // After start, the first question waits for an answer at index 0.
        assertEquals(KirtiPhase.TOUCH, c.state.value.phase)
        assertEquals(0, c.state.value.turn?.questionIndex)
        c.sendTyped("7")
        assertEquals(1, c.state.value.turn?.questionIndex)
        // The answer moved the session to the second question, and the reply came back streamed.
        assertEquals(true, c.state.value.latency?.streamed)
        // The reward the turn carries lands in the shared store the home panel reads.
        RewardsStore.applyTurn("child-s", KirtiRewardsJson.rewards(c.state.value.turn)!!)
        assertEquals(api.rewards("child-s").coins, RewardsStore.get("child-s")?.rewards?.coins)
        c.sendTyped("12")
        // With the second answer the questions are done, and the controller asks for the sheet.
        assertEquals(KirtiPhase.ASK_SHEET, c.state.value.phase)
        assertTrue(voice.said.any { it.startsWith("Question 2") })
        // The spoken time reaches the talk-time meter.
        val meters = TestBackend.state.usage.meters
        // Polls on the IO dispatcher up to 1,000 times, every 10 ms, for about 10 seconds, until
        // voice seconds appear under the empty key.
        withContext(Dispatchers.IO) { repeat(1_000) { if ((meters[""]?.voiceSec ?: 0.0) == 0.0) Thread.sleep(10) } }
        assertTrue(meters.getValue("").voiceSec > 0)
    }

    @Test
    fun talkTimeLimitShowsTheRechargeState() = runTest {
        val api = HttpKirtiApi(TestBackend.start())
        val id = readyHomework(api, "child-l")
        val c = KirtiSessionController(api, InstantVoice(), backgroundScope, id)
        c.start("main")
        // The plan is cut after the session starts, so only the next turn meets the limit.
        TestBackend.state.usage.plan = TestBackend.state.usage.plan.copy(monthlyTokens = 4)
        c.sendTyped("7")
        assertEquals(KirtiPhase.ERROR, c.state.value.phase)
        assertTrue(c.state.value.limitReached)
    }

    @Test
    fun demoFixupOfferAcceptedRunsTheFixupRound() = runTest {
        KirtiServices.demoMode = true
        val api = KirtiServices.api(app)
        assertTrue(api is FakeKirtiApi)
        val id = api.createHomework("child-d", null, listOf(page)).id
        api.homework(id)
        val first = KirtiSessionController(api, InstantVoice(), backgroundScope, id)
        first.start("main")
        // Four typed answers, the first in words, finish the questions.
        listOf("seven", "4", "0", "0").forEach { first.sendTyped(it) }
        assertEquals(KirtiPhase.ASK_SHEET, first.state.value.phase)
        api.submitAttempt(id, listOf(page))
        // One read after submitting moves the status along, and the next read shows the fixup
        // offer.
        api.homework(id)
        assertEquals("fixup_offered", api.homework(id).status)
        val c = KirtiSessionController(api, InstantVoice(), backgroundScope, id)
        // A new controller started in the mode for that status opens on the offer.
        c.start(KirtiRules.modeFor("fixup_offered"))
        assertEquals(KirtiPhase.FIXUP_OFFER, c.state.value.phase)
        assertTrue(c.acceptFixup())
        assertEquals("fixup", c.state.value.mode)
        // Accepting switches to fixup mode at question index 2.
        assertEquals(2, c.state.value.turn?.questionIndex)
        c.sendTyped("3")
        assertEquals(KirtiPhase.ASK_SHEET, c.state.value.phase)
    }
}
