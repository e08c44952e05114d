/*
 * Runs the account view models and the child-deletion worker against a TestBackend, then reads the
 * backend's in-memory state to check what each flow stored. pointAtBackend prepares the host,
 * points the base URL override at a fresh backend and resets the stored family. stopBackend clears
 * stored sessions and AuthSession's static fields, so one test's sign-in cannot leak into the
 * next. Each asynchronous step is awaited with waitUntil, and any code the backend would mail is
 * read straight from TestBackend.state.
 */
package com.ralmeza.studybuddy.account

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.ralmeza.studybuddy.TestHost
import com.ralmeza.studybuddy.config.ApiBaseOverride
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.data.FamilyStore
import com.ralmeza.studybuddy.data.HashedSecret
import com.ralmeza.studybuddy.stubs.backend.BackendState
import com.ralmeza.studybuddy.stubs.backend.TestBackend
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The account jobs (B2, B3, B5's code sign-in, B13, B15, sign-out) against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = FamilyStore(app)
    /**
     * This child's PIN is never verified here; the tests only check that the child is pushed,
     * restored or removed.
     */
    private val ava = ChildProfile(id = "c1", name = "Ava", schoolClass = 2, pin = HashedSecret("s", "h"))

    @Before
    fun pointAtBackend() {
        TestHost.prepare(app)
        ApiBaseOverride.save(app, TestBackend.start())
        runBlocking { store.update { FamilyState() } }
    }

    @After
    fun stopBackend() {
        AccountGraph.sessions(app).clear()
        AuthSession.familyId = null
        ApiBaseOverride.save(app, null)
        TestBackend.stop()
    }

    /**
     * Throws, naming what, once 15 seconds pass, so a stuck flow fails at the step that hung; each
     * round idles the main looper.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Blocks for the store's current value; first() takes one emission and cancels the collection.
     */
    private fun family(): FamilyState = runBlocking { store.state.first() }

    /** P02 -> P03: the email code sign-in, with the code the backend mailed. */
    private fun signInByEmail(email: String): EmailLoginViewModel {
        val vm = EmailLoginViewModel(app)
        vm.onEmailChange(email)
        vm.submitEmail()
        waitUntil("code sent") { vm.ui.value.stage == EmailSignInStage.EnterCode }
        // The code is the one the backend recorded for this address, as a user would copy it from
        // the email.
        vm.onCodeChange(TestBackend.state.emailCodes.getValue(email).code)
        vm.submitCode()
        waitUntil("signed in") { vm.ui.value.stage == EmailSignInStage.Done }
        return vm
    }

    @Test
    fun passwordRegistrationThenForgotPasswordSignsInWithTheNewOne() {
        val vm = PasswordAuthViewModel(app)
        // With returning = false, submit registers a new account, which the stage checks below
        // rely on.
        val ui = vm.init(returning = false)
        waitUntil("methods") { ui.value.methods != null }
        vm.onEmail("Dad@Example.com"); vm.onPassword("first-pass"); vm.onConfirm("first-pass")
        vm.submit()
        waitUntil("registered") { ui.value.stage == PasswordStage.Done }
        // Kept so the test can show that the reset below issues a different bearer token.
        val firstToken = AuthSession.bearer

        vm.openForgot()
        vm.sendForgot()
        waitUntil("reset code sent") { ui.value.forgot?.step == ForgotStep.Code }
        // The reset code is keyed by the lower-cased address although the email was typed with
        // capitals.
        vm.onForgotCode(TestBackend.state.resetCodes.getValue("dad@example.com").code)
        vm.onForgotPassword("second-pass"); vm.onForgotConfirm("second-pass")
        vm.submitReset()
        // Both conditions are needed: stage was already Done from registration, and forgot returns
        // to null only once the reset flow closes.
        waitUntil("signed in again") { ui.value.forgot == null && ui.value.stage == PasswordStage.Done }
        assertEquals("second-pass", TestBackend.state.accounts.getValue("dad@example.com").password)
        assertNotEquals(firstToken, AuthSession.bearer)
        assertEquals("dad@example.com", AuthSession.email)
    }

    @Test
    fun registeringAnEmailThatHasAnAccountOffersSignInInstead() {
        // An existing account makes submit land on Exists instead of registering.
        TestBackend.state.accounts["aunt@example.com"] =
            BackendState.Account("aunt@example.com", "fam-3", password = "old-pass1")
        val vm = PasswordAuthViewModel(app)
        val ui = vm.init(returning = false)
        vm.onEmail("aunt@example.com"); vm.onPassword("old-pass1"); vm.onConfirm("old-pass1")
        vm.submit()
        waitUntil("exists") { ui.value.stage == PasswordStage.Exists }
        vm.signInInstead()
        waitUntil("signed in") { ui.value.stage == PasswordStage.Done }
        assertEquals("fam-3", AuthSession.familyId)
    }

    @Test
    fun emailSignInOnAFreshPhoneRestoresTheAccountsFamily() {
        TestBackend.state.accounts["mum@example.com"] = BackendState.Account("mum@example.com", "fam-9")
        val remote = FamilyState(familyId = "fam-9", children = listOf(ava))
        // The backend holds the family as a JSON object with appVersion and the serialized
        // FamilyState under payload, which sign-in is expected to restore.
        TestBackend.state.families["fam-9"] = buildJsonObject {
            put("appVersion", "1")
            put("payload", Json.encodeToJsonElement(FamilyState.serializer(), remote))
        }
        val vm = signInByEmail("mum@example.com")
        assertTrue(vm.restoredFromServer)
        assertEquals("fam-9", family().familyId)
        assertEquals(listOf("Ava"), family().children.map { it.name })
    }

    @Test
    fun emailSignInWithChildrenOnThePhonePushesThemThenSignOutEndsTheSession() {
        // A child already on the phone before sign-in makes this the push case rather than the
        // restore case.
        runBlocking { store.update { it.copy(children = listOf(ava)) } }
        val vm = signInByEmail("gran@example.com")
        val familyId = family().familyId
        // The local family id becomes the one the backend holds for the account.
        assertEquals(TestBackend.state.accounts.getValue("gran@example.com").familyId, familyId)
        assertTrue(TestBackend.state.families.getValue(familyId).toString().contains("Ava"))

        var done = false
        vm.signOut { done = true }
        waitUntil("signed out") { done }
        assertNull(AuthSession.bearer)
        // Sign-out ends the session on the backend too, not only the local bearer.
        assertTrue(TestBackend.state.sessions.isEmpty())
    }

    @Test
    fun parentSavesTheirMobileNumber() {
        signInByEmail("pa@example.com")
        val vm = ParentProfileViewModel(app)
        waitUntil("profile loaded") { vm.ui.value.signedIn && !vm.ui.value.loading }
        // Typed with a space and no country code; the saved value checked below has the +91 prefix
        // and no space.
        vm.onInput("98765 43210")
        vm.save()
        // Waits for either outcome, so an error shows up in the assertion rather than as a
        // time-out.
        waitUntil("saved") { vm.ui.value.message != null || vm.ui.value.error != null }
        assertEquals("Mobile number saved.", vm.ui.value.message)
        assertEquals("+919876543210", TestBackend.state.accounts.getValue("pa@example.com").mobile)
    }

    @Test
    fun theChildDeletionsWorkerSettlesAChildWhoseGraceHasEnded() {
        runBlocking { store.update { it.copy(children = listOf(ava)) } }
        signInByEmail("pop@example.com")
        val vm = ChildDeletionViewModel(app)
        // Deletion needs the child's name typed back, then the emailed code.
        vm.begin("c1", "Ava"); vm.onTyped("Ava"); vm.confirmName()
        waitUntil("code step") { vm.ui.value?.stage == DeleteChildStage.Verify }
        vm.onTyped(TestBackend.state.emailCodes.getValue("pop@example.com").code)
        vm.verify()
        waitUntil("scheduled") { vm.ui.value?.stage == DeleteChildStage.Scheduled }
        // The grace period has passed on this phone.
        val parked = FileParkedStore(File(app.filesDir, "account/parked-children.json"))
        // single() also asserts that exactly one child was parked.
        runBlocking { parked.put(parked.all().single().copy(purgeAt = System.currentTimeMillis() - 1)) }

        // Run the worker itself: WorkManager set up by an earlier test of this JVM runs no work here.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            Executors.newSingleThreadExecutor(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
            WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() },
        )
        // doWork is called directly on a worker built by hand. Its progress and foreground
        // updaters return futures that are never completed, and the result must be success.
        assertEquals(ListenableWorker.Result.success(), runBlocking { ChildDeletionWorker(app, params).doWork() })
        assertTrue(runBlocking { parked.all() }.isEmpty())
        // Settling removes the child from both the parked file and the stored family.
        assertTrue(family().children.isEmpty())
    }
}
