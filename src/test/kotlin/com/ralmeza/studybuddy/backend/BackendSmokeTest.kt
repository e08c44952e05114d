package com.ralmeza.studybuddy.backend

import android.app.Application
import com.ralmeza.studybuddy.account.ApiResult
import com.ralmeza.studybuddy.account.HttpAccountApi
import com.ralmeza.studybuddy.account.HttpPasswordAuthApi
import com.ralmeza.studybuddy.activities.HttpActivitiesApi
import com.ralmeza.studybuddy.history.HttpHistoryApi
import com.ralmeza.studybuddy.kirti.HttpJob81Api
import com.ralmeza.studybuddy.kirti.HttpKirtiApi
import com.ralmeza.studybuddy.kirti.KFixupResult
import com.ralmeza.studybuddy.kirti.KPageUpload
import com.ralmeza.studybuddy.kirti.KTurnRequest
import com.ralmeza.studybuddy.ui.usage.HttpUsageApi
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendSmokeTest {
    @After fun stop() = TestBackend.stop()

    @Test
    fun everything() = runBlocking {
        val base = TestBackend.start()
        val acc = HttpAccountApi(base)
        val start = acc.startEmail("a@b.com") as ApiResult.Ok
        println("start $start")
        val login = acc.verifyEmail("a@b.com", start.value.devCode!!, "fam-x")
        println("login $login")
        val token = (login as ApiResult.Ok).value.token
        println(acc.getProfile(token)); println(acc.updateMobile(token, "+919876543210"))
        val pw = HttpPasswordAuthApi(base)
        println(pw.methods()); println(pw.register("p@q.com", "secret123", null)); println(pw.login("p@q.com", "secret123")); println(pw.login("p@q.com", "wrong"))
        val f = pw.forgot("p@q.com") as ApiResult.Ok; println(f); println(pw.reset("p@q.com", f.value.devCode!!, "newsecret1"))
        val k = HttpKirtiApi(base)
        val page = KPageUpload("image/png", Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3)))
        val created = k.createHomework("c1", "Sums", listOf(page, page)); println(created)
        println(k.homework(created.id).status); val hw = k.homework(created.id); println(hw.status + " " + hw.questions)
        println(k.startStream(created.id, "main").toList())
        println(k.turnStream(created.id, KTurnRequest(hw.questions[0].id, "seven", "voice")).toList())
        println(k.turn(created.id, hw.questions[1].id, "", "typed"))
        println(k.turn(created.id, hw.questions[1].id, "", "typed"))
        println(k.hint("c1", created.id, 0, 2))
        println(k.submitAttempt(created.id, listOf(page)))
        println(k.homework(created.id).status); val marked = k.homework(created.id); println(marked.status + " " + marked.report + " " + marked.attempts)
        val fx = k.fixup(created.id, true); println(fx); println(k.turn(created.id, hw.questions[1].id, "nine", "typed")); println(k.homework(created.id).status)
        println(k.rewards("c1")); println(k.awards("c1")); println(k.heartbeat("c1", created.id, true))
        println(k.addShopItem("Ice cream", "x", 1, "gold")); val item = k.shopItems().first()
        println(k.requestShopItem("c1", item.id)); val req = k.shopRequests("pending"); println(req); println(k.decideShopRequest(req.first().id, true)); println(k.childShop("c1"))
        println(k.drawingStart("c1")); println(k.vocab("c1")); println(k.mathsObjects().objects.size); println(k.tts("c1", "hello there", null).size)
        println(k.listHomework("c1")); println(k.pageBytes(created.id, hw.pages[0].id).size); println(k.questionImage(created.id, hw.questions[0].id).size)
        println(k.teacher("c1")); println(k.setTeacherName("c1", "Kiki")); println(k.profile("c1")); k.reportVoice("c1", null, 3.0, 4.0); k.requestRecharge("c1", "pls")
        val j = HttpJob81Api(base); println(j.insights("c1", "2026-01-01", "2026-12-31")); println(j.overrideQuestion(created.id, hw.questions[1].id, "ok"))
        println(j.songs("c1"))
        val h = HttpHistoryApi(base); println(h.list("c1", null)); println(h.transcript(created.id)); println(h.conversations("c1", 20)); println(h.offTopic("c1"))
        val u = HttpUsageApi(base); println(u.usage("c1")); println(u.reportVoice("c1", null, 10.0, 5.0)); u.rechargeRequest("c1", "x")
        val a = HttpActivitiesApi(base); val act = a.create("c1", "drawing", "cl1", "Sun", Base64.getEncoder().encodeToString(byteArrayOf(9)), mapOf("k" to "v")); println(act)
        println(a.list("c1", null, 50)); println(a.image(act.imageUrl!!).size); a.delete("c1", act.id)
        println(acc.startEmail("a@b.com"))
        println(TestBackend.state.log.joinToString("\n"))
    }
}
