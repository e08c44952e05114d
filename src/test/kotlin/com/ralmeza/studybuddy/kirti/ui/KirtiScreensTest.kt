/*
 * Opens each Kirti screen directly at its route, in a bare NavHost inside a ComponentActivity.
 * @Before sets the demo API, InstantVoice and listening off, and @After resets every process-wide
 * switch. Tests seed homework, pages or shop items through the same KirtiApi the screens use, then
 * tap by test tag and wait on text, tags or the current route. Some tests point the API or the
 * usage repository at the test backend and stop it mid-test, so that a recharge request fails.
 * Picked photos are answered through the activity shadow with generated sample pages.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.app.Application
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.lifecycle.ViewModelProvider
import com.ralmeza.studybuddy.AppViewModel
import com.ralmeza.studybuddy.TestHost
import com.ralmeza.studybuddy.data.Pins
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.ralmeza.studybuddy.kirti.Job81Services
import com.ralmeza.studybuddy.kirti.HttpKirtiApi
import com.ralmeza.studybuddy.kirti.InstantVoice
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KPageUpload
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.data.FamilyStore
import com.ralmeza.studybuddy.child.ChildFamily
import com.ralmeza.studybuddy.ui.usage.HttpUsageApi
import com.ralmeza.studybuddy.ui.usage.UsageRepository
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Kirti screens, each opened from its route in the kirti graph, against the demo API. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KirtiScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    // The app's manifest names no ComponentActivity for the compose rule to start: declare it first.
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Read afresh on each use, so it follows demoMode and any apiOverride a test sets before
     * seeding.
     */
    private val api: KirtiApi get() = KirtiServices.api(app)
    /**
     * Set by open, so route() only works after open has run.
     */
    private lateinit var nav: NavHostController
    /**
     * The one voice the factory hands out, so tests can read what the screen said.
     */
    private val voice = InstantVoice()

    @Before fun demo() {
        // Everything here is in place before any screen composes.
        TestHost.prepare(app)
        KirtiServices.demoMode = true
        KirtiServices.voiceFactory = { voice }
        KirtiServices.listenEnabled = false
        // Robolectric's MimeTypeMap starts with no mappings. This one lets a .jpg page resolve to
        // image/jpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
    }

    /**
     * These switches and overrides outlive a test, so each is put back here and the backend is
     * stopped.
     */
    @After fun reset() {
        KirtiServices.demoMode = false
        KirtiServices.voiceFactory = null
        KirtiServices.listenEnabled = true
        KirtiServices.parentUnlocked = false
        KirtiServices.apiOverride = null
        UsageRepository.override = null
        TestBackend.stop()
    }

    private fun open(route: String) {
        // The compose rule takes content once per test, so each test opens one start route, and
        // later moves go through nav.
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = route) { kirtiRoutes(nav) }
        }
    }

    /**
     * Matches by substring and fails after 15 seconds without a match.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForTag(tag: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for the tag, then scrolls the node into view so one below the fold can still be
     * clicked.
     */
    private fun tap(tag: String) {
        waitForTag(tag)
        compose.onNodeWithTag(tag).performScrollTo().performClick()
    }

    /**
     * Gives the route template, such as kirti/session/{homeworkId}, not the filled-in id, which is
     * why tests compare against templates.
     */
    private fun route() = nav.currentDestination?.route

    /** Waits for the first page's thumbnail: it loads off the main thread and, when it shows, moves
     *  the buttons below it down, so a tap aimed before that could miss. */
    private fun waitForThumbnail() = compose.waitUntil(15_000) {
        compose.onAllNodesWithContentDescription("Page 1").fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the picker the screen just opened with a photo of [lines]. */
    private fun pickPhoto(vararg lines: String) {
        // Lets the screen's picker launch be recorded before it is read.
        compose.waitForIdle()
        val page = Pages.samplePage(app, lines.toList())
        // The shadow hands back the intent started for a result. The result goes back for that
        // same intent, carrying the page file's Uri.
        val asked = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(page.file)))
    }

    /** A read homework whose session got [answers] typed. */
    private fun homework(child: String, vararg answers: String): String = runBlocking {
        val id = api.createHomework(child, "Sums", listOf(KPageUpload("image/jpeg", "AAAA"))).id
        // Two reads take the new homework from reading to ready.
        api.homework(id)
        api.homework(id)
        // With no answers, no session is started, and starting it is left to the screen.
        if (answers.isNotEmpty()) api.startSession(id, "main")
        answers.forEach { api.turn(id, null, it, "touch") }
        id
    }

    @Test
    fun sharedPageBecomesHomeworkThatIsReviewedAndStarted() {
        val page = Pages.samplePage(app, listOf("1. What is 2 + 2?"))
        // Queues the page for child-d1 as a path and MIME pair, so the capture screen opens with
        // it already there.
        KirtiServices.pendingPages["child-d1"] = listOf(page.file.absolutePath to page.mime)
        open("kirti/capture/child-d1")
        waitFor("Add this homework")
        waitForThumbnail()
        compose.onNodeWithText("Add this homework").performScrollTo().performClick()
        waitFor("Did I read it right?")
        tap("kirti-start")
        // Starting moves navigation to the session route.
        compose.waitUntil(15_000) { route() == "kirti/session/{homeworkId}" }
    }

    @Test
    fun sessionSpeaksTheQuestionAndTakesATypedAnswer() {
        // No answers are given, so the session screen starts the session itself and shows the
        // first question.
        val id = homework("child-d2")
        open("kirti/session/$id")
        waitFor("What is 3 + 4?")
        // The top bar has room for its title and timer beside the coins.
        compose.onNodeWithTag("kirti-progress").assertIsDisplayed()
        compose.onNodeWithTag("kirti-timer").assertIsDisplayed()
        waitForTag("kirti-type")
        compose.onNodeWithTag("kirti-type").performTextInput("7")
        compose.onNodeWithTag("kirti-send").performClick()
        waitFor("What is 9 - 5?")
        // The question was also spoken through the shared voice.
        assertTrue(voice.said.any { "What is 3 + 4?" in it })
    }

    /** Waits until a failed recharge request has brought back the [ask] button and taken away the [sent] line. */
    private fun waitForTheAskAgain(ask: SemanticsMatcher, sent: SemanticsMatcher) {
        // Idles first, so the click's work has begun before polling starts.
        compose.waitForIdle()
        compose.waitUntil(15_000) {
            compose.onAllNodes(ask).fetchSemanticsNodes().isNotEmpty() && compose.onAllNodes(sent).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun aRechargeThatFailsCanBeAskedForAgain() {
        // The HTTP client on the test backend, so the plan limit can be changed mid-session.
        KirtiServices.apiOverride = HttpKirtiApi(TestBackend.start())
        val id = homework("child-r1")
        open(KirtiRules.Routes.session(id))
        waitForTag("kirti-type")
        // Cutting the plan after the screen is ready makes the next answer hit the limit and bring
        // up the ask button.
        TestBackend.state.usage.plan = TestBackend.state.usage.plan.copy(monthlyTokens = 4)
        compose.onNodeWithTag("kirti-type").performTextInput("7")
        compose.onNodeWithTag("kirti-send").performClick()
        waitForTag("kirti-recharge-ask")
        // Stopping the backend makes the recharge request fail.
        TestBackend.stop()
        compose.onNodeWithTag("kirti-recharge-ask").performClick()
        waitForTheAskAgain(hasTestTag("kirti-recharge-ask"), hasTestTag("kirti-recharge-sent"))
    }

    @Test
    fun theParentsRechargeThatFailsCanBeSentAgain() {
        UsageRepository.override = UsageRepository(HttpUsageApi(TestBackend.start()))
        // A fully used week brings up the Recharge button on the capture screen.
        ChildFamily.useTalkTime(100.0)
        KirtiServices.parentUnlocked = true
        open(KirtiRules.Routes.capture("child-r2"))
        val recharge = hasText("Recharge") and hasClickAction()
        compose.waitUntil(15_000) { compose.onAllNodes(recharge).fetchSemanticsNodes().isNotEmpty() }
        // Again the request is made to fail by stopping the backend first.
        TestBackend.stop()
        compose.onNode(recharge).performClick()
        waitForTheAskAgain(recharge, hasText("Request sent"))
    }

    @Test
    fun photographedSheetIsMarkedAndTheFixupIsAccepted() {
        // Four answers bring the session to the sheet step.
        val id = homework("child-d3", "7", "4", "0", "0")
        open("kirti/sheet/$id")
        tap("kirti-choose")
        // The photo shows two answer lines.
        pickPhoto("1. 7", "2. 4")
        waitForThumbnail()
        tap("kirti-send-sheet")
        // Marking gets a longer 20-second wait before the result route appears.
        compose.waitUntil(20_000) { route() == "kirti/result/{homeworkId}" }
        tap("kirti-fixup-yes")
        compose.waitUntil(15_000) { route() == "kirti/session/{homeworkId}" }
    }

    @Test
    fun parentMarksAWrongAnswerCorrectOnTheReport() {
        val id = homework("child-d4", "7", "4", "0", "0")
        // The sheet is submitted through the API, and the last question's id names the override
        // tags.
        val wrong = runBlocking {
            api.submitAttempt(id, listOf(KPageUpload("image/jpeg", "AAAA")))
            api.homework(id).questions.last().id
        }
        // The report sits behind the parent PIN once the family has one.
        runBlocking { FamilyStore(app).update { it.copy(parentPin = Pins.create("1111")) } }
        // The activity's AppViewModel, polled below until it has seen the new parent PIN.
        val model = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        // The main looper is idled inside the wait, so the store update can reach the model's
        // state.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); model.state.value.parentPin != null }
        open("kirti/report/$id")
        // A wrong PIN is tried first and must be refused; digits are tapped by their content
        // descriptions.
        waitForTag("kirti-parent-pin")
        "9999".forEach { compose.onNodeWithContentDescription("$it").performClick() }
        waitFor("That PIN is not right")
        "1111".forEach { compose.onNodeWithContentDescription("$it").performClick() }
        tap("kirti-override-$wrong")
        // The undo tag for the same question shows that the override was applied.
        waitForTag("kirti-override-undo-$wrong")
    }

    @Test
    fun buddyNameIsSaved() {
        open("kirti/teacher/child-d5")
        // Save is enabled once the child's settings have loaded.
        compose.waitUntil(15_000) {
            // The save button must be both present and enabled.
            compose.onAllNodes(hasTestTag("kirti-save") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithTag("kirti-name").performTextReplacement("Meera")
        tap("kirti-save")
        waitFor("Saved.")
        // The new name is read back from the API, not from the screen.
        assertEquals("Meera", runBlocking { api.teacher("child-d5").name })
    }

    @Test
    fun childAsksForAShopTreat() {
        // One answered question before the shop is opened.
        homework("child-d6", "7")
        runBlocking { api.addShopItem("Sticker", "⭐", 1, "silver") }
        open("kirti/rewards/child-d6")
        // The new treat is listed last.
        waitForTag("kirti-shop-ask")
        compose.onAllNodesWithTag("kirti-shop-ask").onLast().performScrollTo().performClick()
        waitForTag("kirti-shop-request")
        // Exactly one request for this child reached the API.
        assertEquals(1, runBlocking { api.shopRequests() }.count { it.childId == "child-d6" })
    }

    @Test
    fun parentApprovesAShopRequestAndAddsATreat() {
        // Against the backend replacement: under this test rule the demo API's pauses never end inside a tapped action.
        KirtiServices.apiOverride = HttpKirtiApi(TestBackend.start())
        homework("child-b10", "7")
        val request = runBlocking {
            val item = api.addShopItem("Comic", "📚", 1, "silver")
            api.requestShopItem("child-b10", item.id).request!!
        }
        open(KirtiRules.Routes.SHOP_ADMIN)
        tap("kirti-admin-request-approve")
        // Polls the API until this request is approved.
        compose.waitUntil(15_000) { runBlocking { api.shopRequests(null) }.single { it.id == request.id }.status == "approved" }
        compose.onNodeWithTag("kirti-admin-title").performScrollTo().performTextInput("Park trip")
        tap("kirti-admin-add")
        // The added treat is checked in the API's item list.
        compose.waitUntil(15_000) { runBlocking { api.shopItems() }.any { it.title == "Park trip" } }
    }

    @Test
    fun drawingIsCheckedAndStarred() {
        open("kirti/draw/child-d7")
        waitFor("A sunny day")
        tap("kirti-draw-choose")
        // The drawing photo shows two lines.
        pickPhoto("sun", "sky")
        waitForTag("kirti-draw-stars")
        // The drawing is kept on the child's activities wall, where a parent can delete it.
        assertTrue(runBlocking { FamilyStore(app).state.first().activities.any { it.childId == "child-d7" } })
        // Navigation runs on the UI thread, and parent=true opens the wall with the delete
        // controls that the next taps use.
        compose.runOnUiThread { nav.navigate("activities/child-d7?parent=true") }
        tap("activity-tile")
        tap("activity-delete")
        tap("activity-delete-yes")
        waitForTag("activities-empty")
        // Deleting from the wall also empties the store.
        assertTrue(runBlocking { FamilyStore(app).state.first().activities.isEmpty() })
    }

    @Test
    fun songAfterAFinishedSheetCanBeLiked() {
        // Four answers plus a submitted and read sheet put the homework at its result.
        val id = homework("child-d8", "7", "4", "3", "3")
        runBlocking { api.submitAttempt(id, listOf(KPageUpload("image/jpeg", "AAAA"))); api.homework(id) }
        open("kirti/result/$id")
        tap("kirti-song-like")
        compose.waitUntil(15_000) {
            // Polls the song list until a song is liked for this child.
            runBlocking { Job81Services.api(app).songs("child-d8").songs.any { it.liked } }
        }
    }
}
