/*
 * Drives MainActivity under Robolectric through the child's screens: the profile picker and PIN,
 * My Day, homework, the recall check, and the younger child's games and rewards. A ChildFamily
 * rule seeds the stored family before the compose rule starts the activity. Each test then looks
 * on screen for what that seed implies: Asha's two tasks and due homework, her session from three
 * days ago, and Ravi's earned reward and gold achievement. The shared helpers signIn, tap, waitFor
 * and idleUntil carry every step, and idleUntil checks the store itself where a tap should have
 * changed it.
 */
package com.ralmeza.studybuddy.child

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ralmeza.studybuddy.MainActivity
import com.ralmeza.studybuddy.data.Achievement
import com.ralmeza.studybuddy.data.Homework
import com.ralmeza.studybuddy.data.HomeworkQuestion
import com.ralmeza.studybuddy.data.MyDayTask
import com.ralmeza.studybuddy.data.Reward
import com.ralmeza.studybuddy.data.SessionRecord
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The child jobs C1–C3, C5 and C6, from MainActivity as a child taps through them. */
@RunWith(RobolectricTestRunner::class)
class ChildJobsTest {
    /**
     * Computed when the test instance is built. The tasks, the homework, Ravi's session and the
     * achievement all use this value, so they count as today's.
     */
    private val today = LocalDate.now().toString()

    /**
     * Order 0 puts the seeded family in place before the order-1 rule launches MainActivity, so
     * the app reads it on its first start. The homework has two questions, and Asha's session,
     * dated three days back, is on adding and taking away.
     */
    @get:Rule(order = 0) val family = ChildFamily { f ->
        f.copy(
            myDay = listOf(
                MyDayTask("t1", "asha", today, "practice", "Count to 20"),
                MyDayTask("t2", "asha", today, "reading", "Read a story"),
            ),
            homework = listOf(Homework("hw1", "asha", "Sums", today, "camera",
                questions = listOf(HomeworkQuestion(1, "3 + 4 = ?", true), HomeworkQuestion(2, "9 - 2 = ?", true)))),
            sessions = listOf(SessionRecord("s1", "asha", LocalDate.now().minusDays(3).toString(), "adding and taking away",
                null, emptyList(), true, 0, ""), SessionRecord("s2", "ravi", today, "reading", null, emptyList(), true, 0, "")),
            rewards = listOf(Reward("r1", "ravi", "treat", "Ice cream", earned = true)),
            achievements = listOf(Achievement("a1", "ravi", "rank", "rank_gold", earnedAt = today)),
        )
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun pickerAndPinOpenTheOlderChildsHomeWithTheUsageBannerAndRewards() {
        // Set before anything is on screen. The test later expects the banner saying most of the
        // week's time is used.
        ChildFamily.useTalkTime(85.0)
        compose.waitFor("Who's learning?")
        // 0000 is not Asha's PIN, so the next wait is for the retry message rather than the home
        // screen.
        compose.signIn("Asha", "0000", home = false)
        compose.waitFor("Not quite. Try again")
        "1234".forEach { compose.tap(it.toString()) }
        compose.waitFor("Up next:")                                              // C03
        compose.waitFor("Most of this week's time is used")
        // The coins element is the rewards check named in the test.
        compose.waitFor(hasTestTag("kirti-home-coins"))
    }

    @Test
    fun myDayMarksATaskDoneAndSnoozesAnother() {
        compose.signIn("Asha", "1234")
        compose.tap("My Day")
        compose.waitFor("3 little tasks")                                       // two tasks and the homework due today
        // useUnmergedTree reaches the button text inside merged rows. Index 0 is the first task's
        // Done.
        compose.onAllNodesWithText("Done", useUnmergedTree = true)[0].performClick()
        compose.waitFor("2 little tasks")                                       // the task is done in the store
        // With one task done, the first snooze button left is expected to be t2's, and the store
        // check below confirms it. performScrollTo brings the button into view before the click.
        compose.onAllNodesWithText("In 10 minutes", useUnmergedTree = true)[0].performScrollTo().performClick()
        compose.idleUntil { family.state.myDay.first { it.id == "t2" }.snoozes == 1 }
    }

    @Test
    fun homeworkDetailsLeadToTheSessionPlan() {
        compose.signIn("Asha", "1234")
        compose.tap("My Day")
        // The homework row shows its due label with the seeded title.
        compose.tap("DUE TODAY · Sums")
        compose.waitFor("Due today")                                            // C05
        // The count in the label is the seed's two questions. Opening them shows the second as "2.
        // 9 - 2 = ?".
        compose.tap("Show the questions (2)")
        compose.waitFor("2. 9 - 2 = ?")
        compose.tap("Let's begin")
        compose.waitFor("Today's plan")                                         // C10
        compose.waitFor("About 15 minutes")
        compose.tap("Begin")
        compose.waitFor("Getting your first question ready")                   // C11
    }

    @Test
    fun recallCheckOpensFromMyDay() {
        compose.signIn("Asha", "1234")
        compose.tap("My Day")
        // The recall check is offered from the session dated three days back, and its topic shows
        // capitalized on the next screen.
        compose.tap("Today: a tiny recall check  >")
        compose.waitFor("Adding and taking away")                               // C21
        compose.tap("Let's check")
        compose.waitFor("Getting your first question ready")
    }

    @Test
    fun youngerChildExploresTheGameSongAndWardrobe() {
        compose.signIn("Ravi", "1111")
        compose.tap("More")                                                     // C36
        compose.waitFor("Pick an adventure.")                                   // C22
        compose.tap("Piece party")
        // Each pass moves one star to group 1 and one to group 2, and the labels give the counts
        // before each tap. Pass 0 taps Waiting stars: 4, Group 1: 0, Waiting stars: 3, Group 2: 0.
        // Pass 1 taps Waiting stars: 2, Group 1: 1, Waiting stars: 1, Group 2: 1. That ends with
        // two stars in each group, which is what the check expects.
        repeat(2) { compose.tap("Waiting stars: ${4 - it * 2}"); compose.tap("Group 1: $it"); compose.tap("Waiting stars: ${3 - it * 2}"); compose.tap("Group 2: $it") }
        compose.tap("Check my groups")
        compose.waitFor("Two equal groups of 2! Round 2 next.")
        // Back is found by content description and returns to the adventure list for the next two
        // items.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.tap("Seed song")
        compose.tap("Play")
        compose.waitFor("Pause")
        // Done closes the song, so Dress Buddy can be picked from the list.
        compose.tap("Done")
        compose.tap("Dress Buddy")
        compose.tap("Flower hat")
        compose.tap("Save")
        compose.waitFor("Wearing now")                                          // saved on Ravi's profile
    }

    @Test
    fun youngerChildAsksForARewardAndSeesProgressAndMilestone() {
        compose.signIn("Ravi", "1111")
        compose.tap("More")
        compose.tap("My rewards")
        compose.waitFor("Ready to ask your grown-up")                           // C26
        compose.tap("Ask my grown-up")
        compose.waitFor("Asked!")                                               // C33
        // The request is also checked in the store, on reward r1.
        compose.idleUntil { family.state.rewards.first { it.id == "r1" }.requestedAt != null }
        compose.tap("OK")
        compose.waitFor("Pick an adventure.")
        compose.tap("Progress")                                                 // C27
        compose.tap("My latest milestone")
        // The seeded rank_gold achievement is shown as this milestone, and its earnedAt of today
        // appears as "Earned today".
        compose.waitFor("Gold Explorer!")                                       // C28
        compose.waitFor("Earned today")
    }
}
