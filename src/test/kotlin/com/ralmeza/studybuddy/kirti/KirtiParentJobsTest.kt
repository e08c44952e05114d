/*
 * Exercises the parent-side calls of HttpKirtiApi and HttpJob81Api against a fresh test backend,
 * started before each test and stopped after it. Most tests first bring a homework to one answered
 * question through answeredOne. They then check what the parent sees: insights and their local
 * cache, question overrides and the scores that follow, a recorded decision, song likes, a
 * heartbeat folded into RewardsStore, and a shop request paid from the child's coins.
 */
package com.ralmeza.studybuddy.kirti

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The parent-side Kirti jobs over the clients: insights, overrides and decisions, songs, the shop. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KirtiParentJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One upload, reused for every page in these tests.
     */
    private val page = KPageUpload("image/jpeg", "AAAA")
    private lateinit var kirti: HttpKirtiApi
    private lateinit var job81: HttpJob81Api

    @Before fun start() {
        val base = TestBackend.start()
        kirti = HttpKirtiApi(base)
        job81 = HttpJob81Api(base)
    }

    @After fun stop() = TestBackend.stop()

    /** A homework with its first question answered in the session. */
    private suspend fun answeredOne(childId: String): String {
        val id = kirti.createHomework(childId, "Sums", listOf(page, page)).id
        // Each read moves the new homework one status along, from reading to ready, before a
        // session can start.
        kirti.homework(id)
        kirti.homework(id)
        kirti.startSession(id, "main")
        // Answers the first question by touch with 7.
        kirti.turn(id, null, "7", "touch")
        return id
    }

    @Test
    fun insightsFallBackToTheLastSavedRangeOffline() = runTest {
        val today = InsightsRules.today()
        val week = InsightsRules.range(InsightsRules.Preset.LAST_7, today)
        // A last-7-days range yields one entry per day.
        val got = job81.insights("child-i", week.from.toString(), week.to.toString())
        assertEquals(7, got.days.size)
        // Saved with a fixed timestamp of 1,000, so the load can be compared exactly.
        InsightsCache.save(app, "child-i", week, got, now = 1_000L)
        val month = InsightsRules.range(InsightsRules.Preset.LAST_30, today)
        // Only the week was saved, so loading the 30-day range returns that week and its
        // timestamp.
        assertEquals(got to 1_000L, InsightsCache.load(app, "child-i", month))
    }

    @Test
    fun parentOverrideCountsTheAnswerAndTheDecisionIsKept() = runTest {
        val id = answeredOne("child-o")
        kirti.submitAttempt(id, listOf(page))
        // Marking shows on the first read after submitting, and the fixup offer on the next.
        assertEquals("marking", kirti.homework(id).status)
        val h = kirti.homework(id)
        assertEquals("fixup_offered", h.status)
        val attempt = KirtiRules.latestAttempt(h)!!
        // One of two counts as right: the question answered in the session. The last question is
        // the wrong one.
        assertEquals(1 to 2, OverrideRules.score(h, attempt))
        val wrong = h.questions.last().id
        val reply = job81.overrideQuestion(id, wrong)
        // The reply is folded into an empty local map as an override, and scoring with it gives 2
        // of 2. Folding the undo back in returns the score to 1 of 2.
        val local = OverrideRules.afterReply(emptyMap(), wrong, true, reply)
        assertEquals(2 to 2, OverrideRules.score(h, attempt, local))
        val undone = job81.undoOverride(id, wrong)
        assertEquals(1 to 2, OverrideRules.score(h, attempt, OverrideRules.afterReply(local, wrong, false, undone)))
        val decided = kirti.decide(id, "reward", null, "Well done")
        assertEquals("reward", decided.decision?.decision)
    }

    @Test
    fun songLikeCountsOncePerChild() = runTest {
        TestBackend.state.job81.songs += KSong("vid-1", "Counting song", id = "song-1")
        job81.songEvent("song-1", "child-m", "like")
        // A second like from the same child leaves the count at 1.
        assertEquals(1, job81.songEvent("song-1", "child-m", "like").likes)
        assertEquals(true, job81.songs("child-m").songs.single().liked)
    }

    @Test
    fun jackpotHeartbeatFoldsIntoTheRewardsPanel() = runTest {
        val id = answeredOne("child-h")
        RewardsStore.put("child-h", kirti.rewards("child-h"))
        // Primes this child's counters in the backend, so the next heartbeat wins.
        TestBackend.state.rewards.children.getValue("child-h").apply {
            activeSec = 1_795
            lastBeat = System.currentTimeMillis() - 10_000
        }
        val beat = kirti.heartbeat("child-h", id, true)!!
        assertEquals(true, beat.won)
        RewardsStore.applyHeartbeat("child-h", beat)
        // After the beat is folded in, the stored coins and jackpot match the backend's.
        assertEquals(kirti.rewards("child-h").coins, RewardsStore.get("child-h")?.rewards?.coins)
        assertEquals(beat.jackpot, RewardsStore.get("child-h")?.rewards?.jackpot)
    }

    @Test
    fun approvedShopRequestPaysFromTheChildsCoins() = runTest {
        answeredOne("child-p")
        // The child's silver coins before the request, read after one answered turn.
        val silver = kirti.childShop("child-p").coins.silver
        val item = kirti.addShopItem("Comic", "📚", 1, "silver")
        assertEquals("📚", item.emoji)
        val request = kirti.requestShopItem("child-p", item.id).request!!
        assertEquals(listOf(request.id), kirti.shopRequests().map { it.id })
        assertEquals("approved", kirti.decideShopRequest(request.id, true)?.status)
        // Approval takes the item's price of one silver coin.
        assertEquals(silver - 1, kirti.childShop("child-p").coins.silver)
    }
}
