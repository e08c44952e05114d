/*
 * Drives the app under Robolectric through a child's tutor session, with answers typed rather than
 * spoken. Each UI scenario signs in as Asha, opens the session, fires the speech engine's init
 * callback by hand and waits for the seeded question, then answers through the single text field.
 * The scenarios check on-screen texts, the family state the session wrote, and the last text the
 * speech engine spoke. One test calls PracticeBank directly, with no UI.
 */
package com.ralmeza.studybuddy.session

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import com.ralmeza.studybuddy.MainActivity
import com.ralmeza.studybuddy.child.ChildFamily
import com.ralmeza.studybuddy.child.idleUntil
import com.ralmeza.studybuddy.child.signIn
import com.ralmeza.studybuddy.child.tap
import com.ralmeza.studybuddy.child.waitFor
import com.ralmeza.studybuddy.data.Homework
import com.ralmeza.studybuddy.data.HomeworkQuestion
import com.ralmeza.studybuddy.tutor.PracticeBank
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** C4: the local tutor session from the child's home, answers typed (no microphone here). */
@RunWith(RobolectricTestRunner::class)
class SessionJobTest {
    /**
     * Order 0 makes this the outer rule, so its seeded family, holding one typed homework question
     * "3 + 4 = ?", is in place before the compose rule launches MainActivity.
     */
    @get:Rule(order = 0) val family = ChildFamily { f ->
        f.copy(homework = listOf(Homework("hw1", "asha", "Sums", null, "typed", questions = listOf(HomeworkQuestion(1, "3 + 4 = ?", true)))))
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** Opens the session from Asha's home; the test's text-to-speech engine reports ready. */
    private fun startSession() {
        compose.signIn("Asha", "1234")
        compose.tap("Talk to Buddy")
        compose.waitFor("Getting your first question ready")
        // The test calls the init listener stored on the last created speech engine, passing
        // SUCCESS; the first question is awaited only after that call.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.waitFor("3 + 4 = ?")
    }

    private fun answer(text: String) {
        // hasSetTextAction matches the editable answer field, and onNode fails if more than one
        // node matches.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.tap("Check my answer")
    }

    @Test
    fun wrongAnswersClimbTheHintLadderThenTheCheckBreakAndEndAreRecorded() {
        // The wrong answers 5, 6, 8 and 9 walk the screens in order; the right answer 7 then
        // reaches the independent check.
        startSession()
        answer("5")
        compose.waitFor("A little hint")                         // C12
        compose.tap("Try again")
        answer("6")
        compose.waitFor("Let's look at it")                      // C13
        compose.tap("Show me an example")
        compose.waitFor("Let's look at another example")         // C14
        compose.tap("My turn")
        answer("8")
        compose.waitFor("Let's look at another example")
        compose.tap("My turn")
        answer("9")
        compose.waitFor("Watch how Buddy does it")               // C35
        compose.tap("My turn")
        answer("7")
        compose.waitFor("Your turn, on your own")                // C15
        compose.tap("I need a break")
        compose.waitFor("Break time")                            // C19
        compose.tap("I'm ready again")
        compose.waitFor("Your turn, on your own")
        // The check question is not fixed, so it is read from the screen: the first two digit runs
        // before a question mark, so "12 + 5 = ?" gives 12 and 5 and the answer 17.
        val sum = Regex("""(\d+)\D+(\d+)\D*\?""")
        var check: MatchResult? = null
        // Polls for up to 15 seconds; the lambda also stores the match for after the wait.
        compose.waitUntil(15_000) {
            // Text holds a list of strings per node, so all nodes containing "?" are flattened
            // before matching.
            check = compose.onAllNodes(hasText("?", substring = true)).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.firstNotNullOfOrNull { sum.find(it.text) }
            check != null
        }
        val (a, b) = check!!.destructured
        answer("${a.toInt() + b.toInt()}")
        compose.waitFor("Your next recall: in 3 days")           // C20
        // The session record is written after the end screen shows, so the test waits for it
        // before reading state.
        compose.idleUntil { family.state.sessions.isNotEmpty() }
        val state = family.state
        val record = state.sessions.single()
        assertEquals(true, record.passedIndependentCheck)
        assertEquals(4, record.helpUsed)
        // Recalls are expected at today plus 3 and plus 10 days, as ISO date strings in this
        // order.
        assertEquals(listOf(LocalDate.now().plusDays(3), LocalDate.now().plusDays(10)).map { it.toString() },
            state.myDay.filter { it.type == "recall" }.map { it.date })
        assertTrue(state.rewards.any { it.childId == "asha" })
        // Only the correct answer "7" is looked up in the conversation log, with the child's role.
        assertTrue(state.conversations.any { it.role == "child" && it.text == "7" })
        compose.tap("Keep going")
        compose.waitFor("little task")                          // My Day
    }

    @Test
    fun stoppingDuringABreakLeavesTheSessionEnded() {
        startSession()
        // Here the break is taken from the first question, before any answer.
        compose.tap("Take a break")
        compose.waitFor("Break time")                            // C19
        compose.tap("Stop for today")
        compose.waitFor("Your next recall")                      // C20
        // The break's minute runs out after the end: the buddy neither picks the item up again nor listens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        compose.waitForIdle()
        // The goodbye line must still be the last text spoken, so nothing was said after the clock
        // passed the break's minute.
        assertEquals("Time for a break. You did great today. See you next time!",
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun aSumTheBuddyCannotWorkOutWholeIsNotAsked() {
        // A longer number or a second operation would make the buddy expect the answer to part of the sum.
        assertNull(PracticeBank.parseHomeworkQuestion("1234 + 5 = ?"))
        // Both operands are checked, since a long number is refused on either side.
        assertNull(PracticeBank.parseHomeworkQuestion("3 + 4 + 5 = ?"))
        assertNull(PracticeBank.parseHomeworkQuestion("12 + 1234 = ?"))
    }

    @Test
    fun aWorryingMessageEndsTheSessionOnTheSafeAdultScreen() {
        startSession()
        // A worrying message is typed into the answer field like any answer.
        answer("someone hits me")
        compose.waitFor("Let's talk to a grown-up")              // C32
        compose.tap("OK")
        // Finding the home's "Talk to Buddy" button again shows the session closed.
        compose.waitFor("Talk to Buddy")
    }
}
