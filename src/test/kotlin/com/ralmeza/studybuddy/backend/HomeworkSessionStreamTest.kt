/*
 * Uses HttpKirtiApi against TestBackend to take one homework from upload to the end of its
 * questions. It uploads two copies of a tiny page, waits for reading to finish and saves an edited
 * first question. It then checks that the opening stream yields Sentence events and ends in a
 * streamed Done for the first question. Answering both questions must move the turn to ask_sheet
 * and take the homework out of in_session.
 */
package com.ralmeza.studybuddy.backend

import android.app.Application
import com.ralmeza.studybuddy.kirti.HttpKirtiApi
import com.ralmeza.studybuddy.kirti.KPageUpload
import com.ralmeza.studybuddy.kirti.KStreamEvent
import com.ralmeza.studybuddy.kirti.KTurnRequest
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import java.util.Base64
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeworkSessionStreamTest {
    @After fun stop() = TestBackend.stop()

    @Test
    fun uploadedHomeworkIsTaughtSentenceBySentenceOverTheStream() = runBlocking {
        val api = HttpKirtiApi(TestBackend.start())
        val page = KPageUpload("image/jpeg", Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3)))
        val id = api.createHomework("c1", "Sums", listOf(page, page)).id
        // Reading continues after createHomework returns, so the questions exist only once the
        // status leaves reading.
        while (api.homework(id).status == "reading") Thread.sleep(10)
        // The review's edit is saved against the question's id.
        val questions = api.saveQuestions(id, listOf(api.homework(id).questions[0].copy(text = "What is 3 + 4?"))).questions
        assertEquals("What is 3 + 4?", questions[0].text)

        val opening = api.startStream(id, "main").toList()
        // The last event must be Done; every earlier one must be a Sentence.
        val first = opening.last() as KStreamEvent.Done
        assertTrue(first.streamed && opening.size > 1 && opening.dropLast(1).all { it is KStreamEvent.Sentence })
        assertEquals(questions[0].id, first.turn.questionId)

        api.turnStream(id, KTurnRequest(questions[0].id, "seven", "voice")).toList()
        val last = api.turnStream(id, KTurnRequest(questions[1].id, "nine", "voice")).toList().last() as KStreamEvent.Done
        assertEquals("ask_sheet", last.turn.stage)
        assertFalse(api.homework(id).status == "in_session")
    }
}
