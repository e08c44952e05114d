package com.ralmeza.studybuddy.kirti

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The parent-side Kirti jobs in demo mode: insights, overrides and decisions, songs, the shop. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KirtiParentJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun demoOn() { KirtiServices.demoMode = true }
    @After fun demoOff() { KirtiServices.demoMode = false }

    @Test
    fun insightsFallBackToTheLastSavedRangeOffline() = runTest {
        val today = InsightsRules.today()
        val week = InsightsRules.range(InsightsRules.Preset.LAST_7, today)
        val got = Job81Services.api(app).insights("child-1", week.from.toString(), week.to.toString())
        assertEquals(7, got.days.size)
        InsightsCache.save(app, "child-1", week, got, now = 1_000L)
        val month = InsightsRules.range(InsightsRules.Preset.LAST_30, today)
        assertEquals(got to 1_000L, InsightsCache.load(app, "child-1", month))
    }

    @Test
    fun parentOverrideCountsTheAnswerAndTheDecisionIsKept() = runTest {
        val api = KirtiServices.api(app)
        val id = api.createHomework("child-1", "Sums", listOf(KPageUpload("image/jpeg", "AAAA"))).id
        api.homework(id)
        api.startSession(id, "main")
        listOf("7", "4", "0", "0").forEach { api.turn(id, null, it, "touch") }
        api.submitAttempt(id, listOf(KPageUpload("image/jpeg", "AAAA")))
        api.homework(id)
        val h = (api.fixup(id, false) as KFixupResult.Homework).homework
        val attempt = KirtiRules.latestAttempt(h)!!
        assertEquals(2 to 3, OverrideRules.score(h, attempt))
        val wrong = h.questions.last().id
        val reply = Job81Services.api(app).overrideQuestion(id, wrong)
        val local = OverrideRules.afterReply(emptyMap(), wrong, true, reply).mapValues { it.value == true }
        assertEquals(3 to 3, OverrideRules.score(h, attempt, local))
        val decided = api.decide(id, "reward", null, "Well done")
        assertEquals("reward", decided.decision?.decision)
    }

    @Test
    fun songLikeCountsOncePerChild() = runTest {
        val job81 = Job81Services.api(app)
        val song = job81.songs("child-1").songs.first()
        val before = song.likes ?: 0
        job81.songEvent(song.id!!, "child-1", "like")
        val reply = job81.songEvent(song.id!!, "child-1", "like")
        assertEquals(before + 1, reply.likes)
        assertEquals(true, job81.songs("child-1").songs.first().liked)
    }

    @Test
    fun approvedShopRequestPaysFromTheChildsCoins() = runTest {
        val api = KirtiServices.api(app)
        val item = api.addShopItem("Comic", "📚", 1, "silver")
        val id = api.createHomework("child-2", null, listOf(KPageUpload("image/jpeg", "AAAA"))).id
        api.homework(id)
        api.startSession(id, "main")
        api.turn(id, null, "7", "touch")
        val silver = api.rewards("child-2").coins.silver
        val request = api.requestShopItem("child-2", item.id).request
        assertNotNull(request)
        assertEquals(listOf(request!!.id), api.shopRequests().filter { it.childId == "child-2" }.map { it.id })
        assertEquals("approved", api.decideShopRequest(request.id, true)?.status)
        assertEquals(silver - 1, api.childShop("child-2").coins.silver)
    }
}
