package com.ralmeza.studybuddy.child

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.ralmeza.studybuddy.config.ApiBaseOverride
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.data.FamilyStore
import com.ralmeza.studybuddy.data.Pins
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import com.ralmeza.studybuddy.ui.design.formatDob
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** A family stored before MainActivity starts: Asha (10, PIN 1234) and Ravi (6, PIN 1111), against the test backend. */
class ChildFamily(private val extra: (FamilyState) -> FamilyState = { it }) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store get() = FamilyStore(app)
    val state: FamilyState get() = runBlocking { store.state.first() }

    override fun before() {
        // Robolectric starts no content providers, so WorkManager's own start-up never runs here.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        ApiBaseOverride.save(app, TestBackend.start())
        // Reduced motion: the buddy's endless animations would keep the screen from ever going idle.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val family = FamilyState(
            familyId = "fam-1", parentPin = Pins.create("9999"), consentGiven = true, tutorialSeen = true,
            children = listOf(child("asha", "Asha", 10, "1234"), child("ravi", "Ravi", 6, "1111")),
        )
        runBlocking { store.update { extra(family) } }
    }

    override fun after() {
        ApiBaseOverride.save(app, null)
        TestBackend.stop()
    }

    companion object {
        fun child(id: String, name: String, age: Long, pin: String) = ChildProfile(
            id, name, schoolClass = if (age <= 7) 1 else 5, dob = formatDob(LocalDate.now().minusYears(age).minusDays(1)),
            pin = Pins.create(pin),
        )
    }
}

fun AndroidComposeTestRule<*, *>.waitFor(text: String, substring: Boolean = true) = try {
    waitUntil(15_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
} catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
    throw AssertionError("\"$text\" not shown on:\n" + onRoot(useUnmergedTree = false).printToString(), e)
}

fun AndroidComposeTestRule<*, *>.tap(text: String) {
    waitFor(text, substring = false)
    onNodeWithText(text).performScrollTo().performClick()
    waitForIdle()
}

/** Picks [name] on C01 and types [pin] on C02. */
fun AndroidComposeTestRule<*, *>.signIn(name: String, pin: String) {
    waitUntil(15_000) { onAllNodes(androidx.compose.ui.test.hasContentDescription(name)).fetchSemanticsNodes().isNotEmpty() }
    onNode(androidx.compose.ui.test.hasContentDescription(name)).performClick()
    waitFor("Type your secret number.")
    pin.forEach { tap(it.toString()) }
}
