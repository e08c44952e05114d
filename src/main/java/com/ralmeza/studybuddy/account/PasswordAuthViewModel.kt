package com.ralmeza.studybuddy.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmeza.studybuddy.data.CloudSync
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Binds [PasswordAuthController] to an [AndroidViewModel] scope.
 *
 * The API is available only when cloud sync is enabled and its settings carry a
 * base URL. Otherwise the password form stays off.
 */
class PasswordAuthViewModel(app: Application) : AndroidViewModel(app) {

    /** Form state returned while password sign-in is off. */
    private val off = MutableStateFlow(PasswordAuthUi(methods = AuthMethods.LEGACY))
    /**
     * Resolved once at construction. If sync is off or has no base URL, the form stays off for
     * this view model's whole life.
     */
    private val api: PasswordAuthApi? = AccountGraph.cloudSync(app)
        .takeIf { CloudSync.enabled(it) }
        ?.baseUrl
        ?.let { base -> HttpPasswordAuthApi(base) }

    private var controller: PasswordAuthController? = null

    /**
     * Build (once) and return the reactive form state. With no API the form
     * stays off. The first call also starts loading the available auth methods.
     */
    fun init(returning: Boolean): StateFlow<PasswordAuthUi> {
        val authApi = api ?: return off
        // The local copy allows a smart cast. The returning flag counts only on the first call;
        // later calls reuse the controller and ignore it.
        var current = controller
        if (current == null) {
            current = PasswordAuthController(
                api = authApi,
                sessions = AccountGraph.sessions(getApplication()),
                family = AccountGraph.familyBridge(getApplication()),
                returning = returning,
            )
            controller = current
            // Methods load only when the controller is first built; reloadMethods runs the load
            // again.
            viewModelScope.launch { current.loadMethods() }
        }
        return current.ui
    }

    /**
     * Forwards the controller's flag telling whether the signed-in family state
     * was restored from the server. False before the controller exists.
     */
    val restoredFromServer: Boolean get() = controller?.restoredFromServer ?: false

    // -- user intent (forwarded; the controller owns all logic) ---------------

    fun onEmail(v: String) { controller?.onEmail(v) }
    /**
     * Like onEmail, every forward here does nothing until init has built a controller.
     */
    fun onPassword(v: String) { controller?.onPassword(v) }
    fun onConfirm(v: String) { controller?.onConfirm(v) }
    fun setRegistering(on: Boolean) { controller?.setRegistering(on) }
    /**
     * Runs in viewModelScope, so it is cancelled when the view model is cleared. Callers can join
     * or cancel the returned Job.
     */
    fun submit() = viewModelScope.launch { controller?.submit() }
    fun signInInstead() = viewModelScope.launch { controller?.signInInstead() }

    fun openForgot() { controller?.openForgot() }
    fun closeForgot() { controller?.closeForgot() }
    fun forgotChangeEmail() { controller?.forgotChangeEmail() }
    fun onForgotEmail(v: String) { controller?.onForgotEmail(v) }
    fun onForgotCode(v: String) { controller?.onForgotCode(v) }
    fun onForgotPassword(v: String) { controller?.onForgotPassword(v) }
    fun onForgotConfirm(v: String) { controller?.onForgotConfirm(v) }
    fun toggleForgotShow() { controller?.toggleForgotShow() }
    fun tickResend() { controller?.tickResend() }
    fun sendForgot() = viewModelScope.launch { controller?.sendForgot() }
    fun submitReset() = viewModelScope.launch { controller?.submitReset() }
    fun reloadMethods() = viewModelScope.launch { controller?.loadMethods() }

    /**
     * Re-run the post-login family-bridge restore for the current session and
     * pass its result to [onResult]. Reports false when there is no session.
     */
    fun retryRestore(onResult: (Boolean) -> Unit = {}): Job = viewModelScope.launch {
        // Reads the session directly, so this works even when no controller was ever built.
        val session = AccountGraph.sessions(getApplication()).current()
        if (session == null) {
            onResult(false); return@launch
        }
        onResult(AccountGraph.familyBridge(getApplication()).afterLogin(session.familyId))
    }
}
