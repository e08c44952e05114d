/*
 * Launches MainActivity under Robolectric the way its host would and checks that the first screen
 * shows one expected text. Each test either leaves the store empty or writes a family first. Then
 * start builds a MAIN intent whose apiBase extra names a freshly started TestBackend, waits for
 * Compose to go idle, prints every Text node of the unmerged tree and draws the window into a PNG.
 * host must run before any launch so that TestHost's debug flag lets the extra take effect. stop
 * clears the saved override and shuts the backend so the next test begins clean.
 */
package com.ralmeza.studybuddy

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralmeza.studybuddy.config.ApiBaseOverride
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.FamilyStore
import com.ralmeza.studybuddy.data.Pins
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A1, and the README's start command: the app starts as its host runs it (StudyBuddyApplication, then
 * MainActivity pointed at the backend replacement by the apiBase extra), prints the texts of the first
 * screen and writes a screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * An empty compose rule starts no activity of its own; it attaches to whatever
     * ActivityScenario launches below.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun host() {
        TestHost.prepare(app)
    }

    @After
    fun stop() {
        ApiBaseOverride.save(app, null)
        TestBackend.stop()
    }

    /**
     * name picks the screenshot file. The text check runs after the screenshot is written, so a
     * failing run still leaves the image behind.
     */
    private fun start(name: String, expected: String) {
        val intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
            .putExtra(MainActivity.EXTRA_API_BASE, TestBackend.start())
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitForIdle()
            // Keeps only the lines of the printed semantics tree that carry a Text property and
            // strips the label, giving one shown text per line.
            println(compose.onRoot(useUnmergedTree = true).printToString().lines()
                .filter { "Text = [" in it }.joinToString("\n") { it.substringAfter("Text = ") })
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Sized to the decor view's laid-out width and height; createBitmap throws if
                // either is zero.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${file.path}")
            }
            compose.onNodeWithText(expected).assertExists()
        }
    }

    @Test
    fun newInstallOpensTheWelcome() = start("start-new-install", "Welcome to Study Buddy")

    @Test
    fun aFamilyWithOneChildOpensTheChildsHome() {
        // Written before launch so MainActivity's first load finds consent given, the tutorial
        // seen and child-only mode set on the single child, and the test expects that child's
        // greeting instead of the welcome.
        runBlocking {
            FamilyStore(app).update {
                it.copy(
                    familyId = "fam-1", parentPin = Pins.create("9999"), consentGiven = true, tutorialSeen = true,
                    children = listOf(ChildProfile(id = "asha", name = "Asha", schoolClass = 5, pin = Pins.create("1234"))),
                    childOnlyMode = true, childOnlyChildId = "asha",
                )
            }
        }
        start("start-child-home", "Hi Asha!")
    }
}
