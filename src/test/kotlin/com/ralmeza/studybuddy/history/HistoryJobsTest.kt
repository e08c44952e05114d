/*
 * Checks the child's homework history screen against homework written directly into the test
 * backend's state. It also checks that a used-up week shows Buddy resting on both the home screen
 * and the history list.
 */
package com.ralmeza.studybuddy.history

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.ralmeza.studybuddy.MainActivity
import com.ralmeza.studybuddy.child.ChildFamily
import com.ralmeza.studybuddy.child.signIn
import com.ralmeza.studybuddy.child.tap
import com.ralmeza.studybuddy.child.waitFor
import com.ralmeza.studybuddy.stubs.backend.KirtiRoutes
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import java.time.Instant
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C8: the child's homework history from the test backend, by tab, with a homework's transcript; and the talk-time meter. */
@RunWith(RobolectricTestRunner::class)
class HistoryJobsTest {
    @get:Rule(order = 0) val family = ChildFamily()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Puts a homework straight into the backend, with the status set after construction and each
     * line of said added as a transcript turn. Even indexes are kirti and odd ones are child, so
     * ("What is half of 8?", "It is 4") gives a kirti question followed by a child answer.
     */
    private fun homework(id: String, title: String, status: String, vararg said: String) {
        val h = KirtiRoutes.Hw(id, "asha", title, Instant.now().toString(), emptyList()).apply { this.status = status }
        said.forEachIndexed { i, text -> h.transcript += TranscriptTurn(Instant.now().toString(), if (i % 2 == 0) "kirti" else "child", text) }
        TestBackend.state.kirti.homework[id] = h
    }

    @Test
    fun historyListsHomeworkByTabAndShowsItsTranscript() {
        // A reported homework is expected under Completed and a ready one under Not started, one
        // of each.
        homework("h1", "Fractions", "reported", "What is half of 8?", "It is 4")
        homework("h2", "Spellings", "ready")
        compose.signIn("Asha", "1234")
        compose.tap("My homework")
        compose.waitFor("Not started (1)")
        compose.tap("Completed (1)")
        compose.tap("Fractions")
        compose.waitFor("It is 4")                                              // the transcript
        compose.waitFor("What is half of 8?")
    }

    @Test
    fun aSpentWeekRestsBuddyOnTheHomeAndTheHistoryList() {
        // Full use of the week's talk time, set before sign-in.
        ChildFamily.useTalkTime(100.0)
        compose.signIn("Asha", "1234")
        compose.waitFor("Buddy is resting until Monday")
        compose.tap("My homework")
        // Waits for the history title first, so the resting line checked next is the one on the
        // history list.
        compose.waitFor("My homework")
        compose.waitFor("Buddy is resting until Monday")
    }
}
