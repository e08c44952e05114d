package com.ralmeza.studybuddy.child

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ralmeza.studybuddy.TestHost
import com.ralmeza.studybuddy.config.ApiBaseOverride
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.data.FamilyStore
import com.ralmeza.studybuddy.data.Pins
import com.ralmeza.studybuddy.history.HistoryRoutes
import com.ralmeza.studybuddy.history.HttpHistoryApi
import com.ralmeza.studybuddy.kirti.HttpKirtiApi
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import com.ralmeza.studybuddy.ui.usage.HttpUsageApi
import com.ralmeza.studybuddy.ui.usage.UsageRepository
import com.ralmeza.studybuddy.ui.design.formatDob
import com.ralmeza.studybuddy.stubs.backend.UsageRoutes
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** A family stored before MainActivity starts: Asha (10, PIN 1234) and Ravi (6, PIN 1111), against the test backend. */
class ChildFamily(private val extra: (FamilyState) -> FamilyState = { it }) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store get() = FamilyStore(app)
    val state: FamilyState get() = runBlocking { store.state.first() }

    override fun before() {
        TestHost.prepare(app)
        val base = TestBackend.start()
        ApiBaseOverride.save(app, base)
        // The clients keep the first base URL they were built with: point this test's at its backend.
        KirtiServices.apiOverride = HttpKirtiApi(base)
        UsageRepository.override = UsageRepository(HttpUsageApi(base))
        HistoryRoutes.apiOverride = HttpHistoryApi(base)
        val family = FamilyState(
            familyId = "fam-1", parentPin = Pins.create("9999"), consentGiven = true, tutorialSeen = true,
            children = listOf(child("asha", "Asha", 10, "1234"), child("ravi", "Ravi", 6, "1111")),
        )
        runBlocking { store.update { extra(family) } }
    }

    override fun after() {
        ApiBaseOverride.save(app, null)
        KirtiServices.apiOverride = null
        UsageRepository.override = null
        HistoryRoutes.apiOverride = null
        TestBackend.stop()
    }

    companion object {
        /** Fills this week's talk-time meter to [pct] percent of the Free plan. */
        fun useTalkTime(pct: Double) {
            val monday = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            val u = TestBackend.state.usage
            listOf("", "fam-1").forEach { u.meters[it] = UsageRoutes.Meter(monday, voiceSec = u.plan.monthlyVoiceMin * 15 * pct / 100) }
        }

        fun child(id: String, name: String, age: Long, pin: String) = ChildProfile(
            id, name, schoolClass = if (age <= 7) 1 else 5, dob = formatDob(LocalDate.now().minusYears(age).minusDays(1)),
            pin = Pins.create(pin), pinKind = "number",
        )
    }
}

/** Waits for a node matching [matcher]; on time-out the screen's tree is in the failure. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher) = try {
    waitUntil(15_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("${matcher.description} not shown on:\n" + onRoot().printToString(), e)
}

fun ComposeTestRule.waitFor(text: String, substring: Boolean = true) = waitFor(hasText(text, substring = substring))

/** Taps the first node showing exactly [text]. */
fun ComposeTestRule.tap(text: String) {
    waitFor(text, substring = false)
    val node = onAllNodesWithText(text)[0]
    if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
    node.performClick()
    waitForIdle()
}

/**
 * Picks [name] on C01 and types [pin] on C02; unless [home] is false, waits for the home's rewards panel, which
 * moves what is below it once loaded (a tap in between can miss).
 */
fun ComposeTestRule.signIn(name: String, pin: String, home: Boolean = true) {
    waitFor(hasContentDescription(name))
    onNode(hasContentDescription(name)).performClick()
    waitFor("Type your secret number.")
    pin.forEach { tap(it.toString()) }
    if (home) waitFor(hasTestTag("kirti-home-coins"))
}

/** Waits for [done], running the main looper too (the store's writes resume there). */
fun ComposeTestRule.idleUntil(done: () -> Boolean) = waitUntil(15_000) {
    shadowOf(Looper.getMainLooper()).idle()
    done()
}
