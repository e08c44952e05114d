package com.ralmeza.studybuddy.nav

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.Scope
import com.ralmeza.studybuddy.MainActivity
import com.ralmeza.studybuddy.TestHost
import com.ralmeza.studybuddy.account.AccountGraph
import com.ralmeza.studybuddy.account.StoredSession
import com.ralmeza.studybuddy.billing.Plans
import com.ralmeza.studybuddy.config.ApiBaseOverride
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.data.FamilyStore
import com.ralmeza.studybuddy.data.Mascot
import com.ralmeza.studybuddy.data.Pins
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.stubs.backend.BackendState
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The parent jobs B1–B15, run from the app's start the way a parent types and taps. */
@RunWith(RobolectricTestRunner::class)
class ParentJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    // Read on use: each test runs in its own application, with its own files.
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val store get() = FamilyStore(app)
    private val asha = ChildProfile(id = "k1", name = "Asha", schoolClass = 3, mascot = Mascot.GIRL, pin = Pins.create("2222"))
    private val family = FamilyState(familyId = "fam1", parentPin = Pins.create("1111"), children = listOf(asha), consentGiven = true, tutorialSeen = true)

    @Before
    fun backend() {
        TestHost.prepare(app)
        ApiBaseOverride.save(app, TestBackend.start())
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        scenario?.close()
        AccountGraph.sessions(app).clear()
        ApiBaseOverride.save(app, null)
        TestBackend.stop()
    }

    private fun launch(state: FamilyState) {
        runBlocking { store.update { state } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun saved(): FamilyState = runBlocking { store.state.first() }

    private fun see(text: String) = waitFor { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun node(text: String): SemanticsNodeInteraction {
        see(text)
        return rule.onAllNodes(hasText(text).and(hasClickAction())).onFirst().also { runCatching { it.performScrollTo() } }
    }

    private fun tap(text: String) { node(text).performClick(); rule.waitForIdle() }

    private fun type(label: String, text: String) {
        val field = hasText(label).and(hasSetTextAction())
        waitFor { rule.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(field).onFirst().performTextInput(text)
    }

    private fun keys(digits: String) = digits.forEach { d ->
        val key = hasContentDescription("$d").and(hasClickAction())
        waitFor { rule.onAllNodes(key).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(key).onFirst().performClick()
        rule.waitForIdle()
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            rule.waitForIdle()
        }
    }

    /** The parent's account signed in on this phone, as an email-code sign-in leaves it. */
    private fun signedIn(email: String) {
        TestBackend.state.accounts[email] = BackendState.Account(email, family.familyId)
        TestBackend.state.sessions["tok-1"] = email
        AccountGraph.sessions(app).save(StoredSession("tok-1", family.familyId, email, System.currentTimeMillis() + 3_600_000))
    }

    /** From the profile picker through the parent PIN to P11. */
    private fun parentHome(state: FamilyState = family) {
        launch(state)
        tap(GROWN_UPS)
        keys("1111")
        see("Your children")
    }

    // B1: welcome, email code sign-in, consent, parent PIN, first child.
    @Test fun onboardingFromWelcomeToFirstChild() {
        launch(FamilyState())
        tap("I'm new here")
        type("Email address", "mum@example.com")
        tap("Send code")
        see("Check your email")
        keys(TestBackend.state.emailCodes.getValue("mum@example.com").code)
        tap("Continue")
        see("Consent & privacy")
        tap("Allow all")
        tap("I agree")
        see("Create a parent PIN")
        keys("1111")
        see("Type the PIN again")
        keys("1111")
        see("Create child")
        type("Child's first name", "Asha")
        tap("Date of birth")
        tap("OK")
        tap("Continue")
        waitFor { saved().children.any { it.name == "Asha" } }
        assertNotNull(saved().parentPin)
        assertTrue(saved().consentGiven)
    }

    // B2: on a password server, registering on P02 signs in and moves on to consent.
    @Test fun passwordRegistrationOpensConsent() {
        TestBackend.state.emailCodeSignIn = false
        launch(FamilyState())
        tap("I'm new here")
        type("Email address (required)", "mum@example.com")
        type("Choose a password", "correct horse")
        type("Type the password again", "correct horse")
        tap("Create account")
        see("Consent & privacy")
        assertEquals("mum@example.com", AccountGraph.sessions(app).current()?.email)
    }

    // B3: email-code sign-in of an account whose family is on the server restores it.
    @Test fun emailCodeSignInRestoresTheFamily() {
        TestBackend.state.accounts["dad@example.com"] = BackendState.Account("dad@example.com", "fam9")
        TestBackend.state.families["fam9"] = buildJsonObject {
            put("appVersion", "1")
            put("payload", Json.encodeToJsonElement(FamilyState.serializer(), family.copy(familyId = "fam9")))
        }
        launch(FamilyState())
        tap("I already have an account")
        type("Email address", "dad@example.com")
        tap("Send code")
        see("Check your email")
        keys(TestBackend.state.emailCodes.getValue("dad@example.com").code)
        tap("Continue")
        see("Grown-ups")
        assertEquals("fam9", saved().familyId)
        assertEquals(listOf("Asha"), saved().children.map { it.name })
    }

    // B4: with Google sign-in set up, P02's Google button opens Google's sign-in (a host here), whose id token
    // restores the linked family, and the parent lands on the profile picker.
    @Test fun googleSignInRestoresTheLinkedFamily() {
        TestBackend.state.config = buildJsonObject { putJsonObject("googleAuth") { put("enabled", true); put("webClientId", "web-1") } }
        TestBackend.state.googleLinks["id-token-1"] = "fam9"
        TestBackend.state.families["fam9"] = buildJsonObject {
            put("appVersion", "1")
            put("payload", Json.encodeToJsonElement(FamilyState.serializer(), family.copy(familyId = "fam9")))
        }
        launch(FamilyState())
        tap("I already have an account")
        tap("Continue with Google")
        scenario!!.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(SignInHubActivity::class.java.name, request.intent.component?.className)
            // The library's one public builder of an account that carries an id token (id, token, email, names, photo, expiry, obfuscated id, scopes).
            val account = GoogleSignInAccount.zaa("g1", "id-token-1", "dad@example.com", null, null, null, null, 0L, "g1", emptySet<Scope>())
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        }
        see("Grown-ups")
        assertEquals("fam9", saved().familyId)
        assertEquals(listOf("Asha"), saved().children.map { it.name })
    }

    // B5: the parent gate refuses a wrong PIN and opens on the right one.
    @Test fun parentGateUnlocksOnlyWithThePin() {
        launch(family)
        tap(GROWN_UPS)
        keys("9999")
        see("That PIN is not right")
        keys("1111")
        see("Your children")
    }

    // B5: a forgotten parent PIN is replaced after an emailed code to the signed-in account.
    @Test fun forgottenPinIsResetByEmailCode() {
        signedIn("mum@example.com")
        launch(family)
        tap(GROWN_UPS)
        tap("Forgot PIN?")
        tap("Email me a code")
        waitFor { "mum@example.com" in TestBackend.state.emailCodes }
        keys(TestBackend.state.emailCodes.getValue("mum@example.com").code)
        tap("Continue")
        see("Create a parent PIN")
        keys("4321")
        see("Type the PIN again")
        keys("4321")
        see("Your children")
        assertTrue(Pins.verify("4321", saved().parentPin!!))
    }

    // B6: parent home lists the child; the handover shares its summary.
    @Test fun parentHomeAndHandover() {
        parentHome()
        see("Asha · Class 3")
        tap("Today's handover")
        see("No sessions yet")
        tap("Share")
    }

    // B7: insights load the child's last 7 days from the insights API.
    @Test fun insightsLoadTheLastWeek() {
        parentHome()
        tap("Insights")
        see("Last 7 days")
        waitFor { TestBackend.state.log.any { it.startsWith("GET /api/insights/children/k1?") && it.endsWith("200") } }
    }

    // B8: settings hub saves the always-listen switch.
    @Test fun settingsSavesAlwaysListen() {
        parentHome()
        tap("Settings")
        tap("Always listen")
        waitFor { KirtiServices.alwaysListen }
    }

    // B9: a reminder slot added on the schedule is saved on the child.
    @Test fun scheduleAddsAReminder() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        parentHome(family.copy(children = listOf(asha.copy(notifications = emptyList()))))
        tap("Settings")
        tap("Schedule & reminders")
        tap("Add a reminder")
        see("New reminder")
        rule.onAllNodes(hasText("Save").and(hasClickAction())).onLast().performClick()
        tap("Save")
        waitFor { saved().children.first().notifications.size == 1 }
        val slot = saved().children.first().notifications.single()
        rule.onNodeWithText("${slot.time} · ${slot.subject}").assertIsDisplayed()        // the row beside "Remove"
    }

    // B10: a parent reward is added for the child.
    @Test fun rewardIsAdded() {
        parentHome()
        tap("Settings")
        tap("Rewards")
        type("Reward", "Park trip")
        tap("Add reward")
        waitFor { saved().rewards.any { it.title == "Park trip" && it.childId == "k1" } }
    }

    // B11: the parent's own AI key is saved encrypted.
    @Test fun ownAiKeyIsSavedEncrypted() {
        parentHome()
        tap("Settings")
        tap("Family account")
        tap("AI engine")
        type("API key", "sk-ant-test-key-123")
        tap("Save key")
        waitFor { saved().llm.encryptedKey != null }
        assertTrue(saved().llm.encryptedKey != "sk-ant-test-key-123")
    }

    // B12: choosing a paid tier leads to payment pending; billing stays unpaid.
    @Test fun paidPlanStaysPendingWithoutPayment() {
        parentHome()
        tap("Settings")
        tap("Family account")
        tap("Plan & billing")
        tap("Change plan")
        tap("${Plans.TIERS[1].name} \u2014 ${Plans.TIERS[1].price}")
        see("Payment not completed")
        tap("Check payment status")
        see("No payment was found")
        assertEquals("Free", Plans.currentStatus().plan)
    }

    // B13: the backup export waits for the parent PIN.
    @Test fun exportNeedsThePin() {
        parentHome()
        tap("Settings")
        tap("Family account")
        tap("Privacy & data")
        tap("Export")
        tap("Backup file")
        tap("Export backup")
        type("PIN", "1111")
        tap("Confirm")
        see("Export ready to save")
    }

    // B13: deleting a child's profile: the name, the emailed code, then the grace period with a restore.
    @Test fun childDeletionWaitsOutItsGraceAndCanBeRestored() {
        signedIn("mum@example.com")
        parentHome()
        tap("Settings")
        tap("Family account")
        tap("Privacy & data")
        tap("Delete a child's profile")
        type("Child's name", "asha")                                         // the name in any case
        tap("Continue")
        see("Type the 6-digit code")
        keys(TestBackend.state.emailCodes.getValue("mum@example.com").code)
        tap("Delete")
        see("profile will be deleted")
        tap("Done")
        see("Asha will be deleted on")
        assertEquals("pending", TestBackend.state.deletions.getValue("k1").status)
        assertTrue(saved().children.isEmpty())                               // parked on this phone meanwhile
        tap("Restore Asha")
        waitFor { saved().children.any { it.id == "k1" } && TestBackend.state.deletions["k1"]?.status != "pending" }
    }

    // B14: accessibility choices are saved on the child.
    @Test fun accessibilityIsSaved() {
        parentHome()
        tap("Settings")
        tap("Accessibility")
        tap("Reduce motion")
        tap("Save")
        waitFor { saved().children.first().accessibility.reduceMotion }
    }

    // B15: the Classroom login is kept encrypted and connects to list the child's work.
    @Test fun classroomLoginIsSavedEncryptedAndConnects() {
        TestBackend.state.config = Json.parseToJsonElement("""{"classroom": {"enabled": true, "connectorUrl": "https://classroom.example"}}""")
        TestBackend.state.classroomWork["asha@school.example"] = listOf("Fractions sheet")
        parentHome()
        tap("Settings")
        tap("Family account")
        tap("Google Classroom")
        type("Classroom username or email", "asha@school.example")
        type("Classroom password", "pw-123")
        tap("Save Classroom login")
        waitFor { saved().classroom.status == "saved" }
        assertTrue(saved().classroom.encryptedPass != "pw-123")
        tap("Connect")
        see("Connected. Found: Fractions sheet")
    }

    // B15: the child-device hub opens the buddy choice in edit mode and saves it.
    @Test fun childDeviceHubEditsTheBuddy() {
        parentHome()
        tap("Settings")
        tap("Child & device")
        tap("Buddy")
        rule.onAllNodes(hasContentDescription("BOY").and(hasClickAction())).onFirst().performClick()
        tap("Save")
        waitFor { saved().children.first().mascot == Mascot.BOY }
    }

    private companion object {
        const val GROWN_UPS = "Grown-ups"
    }
}
