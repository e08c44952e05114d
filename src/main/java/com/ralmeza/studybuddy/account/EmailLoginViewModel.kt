package com.ralmeza.studybuddy.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Runs the email sign-in controller.
 *
 * Scopes all coroutines to viewModelScope and owns the 1s ticker lifecycle —
 * the controller's tick() is fired while the resend cooldown is running.
 *
 * Exposes [restoredFromServer] as a read-only flag taken from the controller.
 */
class EmailLoginViewModel(app: Application) : AndroidViewModel(app) {

    private val api: AccountApi? = AccountGraph.api(app)
    private val controller: EmailLoginController? = api?.let {
        EmailLoginController(
            api = it,
            sessions = AccountGraph.sessions(app),
            family = AccountGraph.familyBridge(app),
        )
    }

    // Shown when no account API is configured, so there is no controller.
    private val unavailable = MutableStateFlow(
        EmailSignInUi(
            error = "Sign-in is not available yet. Ask support to switch on cloud backup.",
        ),
    )
    val ui: StateFlow<EmailSignInUi> = controller?.ui ?: unavailable

    val restoredFromServer: Boolean get() = controller?.restoredFromServer ?: false

    private var ticker: Job? = null

    fun onEmailChange(email: String) { controller?.onEmailChange(email) }
    fun onCodeChange(code: String) { controller?.onCodeChange(code) }
    fun changeEmail() { controller?.changeEmail() }

    /**
     * The ticker starts only after the controller's submitEmail returns, in the same coroutine.
     */
    fun submitEmail(): Job = launch {
        submitEmail()
        startTicker()
    }
    fun resend(): Job = launch {
        resend()
        startTicker()
    }
    fun submitCode(): Job = launch { submitCode() }

    /**
     * Re-run the family restore for the stored session. Reports false when there is no session.
     */
    fun retryRestore(onResult: (Boolean) -> Unit = {}): Job = viewModelScope.launch {
        val session = AccountGraph.sessions(getApplication()).current()
        if (session == null) {
            onResult(false)
            return@launch
        }
        onResult(AccountGraph.familyBridge(getApplication()).afterLogin(session.familyId))
    }

    /** Log out the current session on the server, if any, and clear it locally. */
    fun signOut(onDone: () -> Unit = {}): Job = viewModelScope.launch {
        val sessions = AccountGraph.sessions(getApplication())
        val current = sessions.current()
        // Server logout is skipped when no api is configured; the local session is still cleared,
        // after the logout call returns.
        if (current != null) {
            api?.logout(current.token)
        }
        sessions.clear()
        onDone()
    }

    /**
     * Inside block the controller is the receiver, so submitEmail(), resend() and submitCode()
     * call the controller's methods, not these. With no controller the block is skipped.
     */
    private fun launch(block: suspend EmailLoginController.() -> Unit): Job =
        viewModelScope.launch {
            controller?.block()
        }

    private fun startTicker() {
        // One ticker at a time; a second one would tick twice a second.
        if (ticker?.isActive == true) return
        ticker = viewModelScope.launch {
            while (isActive) {
                controller?.tick()
                // Ticks before checking, and ends once resendInSec is 0 or less or there is no
                // controller.
                if ((controller?.ui?.value?.resendInSec ?: 0) <= 0) break
                delay(1_000)
            }
        }
    }
}
