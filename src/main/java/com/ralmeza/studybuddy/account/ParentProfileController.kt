package com.ralmeza.studybuddy.account

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Thin coordinator for the parent's own profile. Loads the current profile when
 * the account panel opens and saves an edited mobile number.
 *
 * This class only normalizes/validates locally so obvious typos fail fast
 * without a round trip; the server decides the rest.
 */
class ParentProfileController(
    private val api: AccountApi,
    private val session: () -> StoredSession?,
) {
    private val _ui = MutableStateFlow(ParentProfileUi())
    val ui: StateFlow<ParentProfileUi> = _ui

    /** Refresh the editable fields from the server when the panel opens. */
    suspend fun load() {
        // Without a session the whole state resets, including signedIn.
        val s = session() ?: run { _ui.value = ParentProfileUi(); return }
        _ui.value = _ui.value.copy(signedIn = true, email = s.email, loading = true, error = null)
        when (val result = api.getProfile(s.token)) {
            is ApiResult.Ok -> {
                val m = result.value.mobile
                // Overwrites anything typed into the box before the load finished.
                _ui.value = _ui.value.copy(loading = false, savedMobile = m, input = display(m))
            }
            is ApiResult.Err -> _ui.value = _ui.value.copy(
                loading = false,
                error = "Could not load your profile. ${result.message}",
            )
            ApiResult.Offline -> _ui.value = _ui.value.copy(
                loading = false,
                error = "You are offline. Your mobile number can be added later.",
            )
        }
    }

    fun onInput(text: String) {
        // Keep only characters a phone number can carry; normalization does the
        // real validation on save.
        val cleaned = text.filter { it.isDigit() || it in " +-" }.take(16)
        _ui.value = _ui.value.copy(input = cleaned, error = null, message = null)
    }

    /**
     * Save the typed number. A blank box removes the stored mobile.
     */
    suspend fun save() {
        val s = session() ?: return
        val raw = _ui.value.input
        val normalized = MobileNumber.normalize(raw)
        // Blank input normalizes to null but is let through, so updateMobile receives null and
        // removes the stored number.
        if (raw.isNotBlank() && normalized == null) {
            _ui.value = _ui.value.copy(
                error = "Enter a 10-digit Indian mobile, like +91 98765 43210.",
            )
            return
        }
        // Skips the network call when nothing differs, including blank input with no saved mobile;
        // the box is reset to the pretty form.
        if (normalized == _ui.value.savedMobile) {
            _ui.value = _ui.value.copy(message = "No change.", input = display(normalized))
            return
        }
        _ui.value = _ui.value.copy(saving = true, error = null, message = null)
        when (val result = api.updateMobile(s.token, normalized)) {
            is ApiResult.Ok -> {
                // The server's returned value, not the locally normalized one, becomes
                // savedMobile.
                val m = result.value.mobile
                _ui.value = _ui.value.copy(
                    saving = false,
                    savedMobile = m,
                    input = display(m),
                    message = if (m == null) "Mobile number removed." else "Mobile number saved.",
                )
            }
            is ApiResult.Err -> _ui.value = _ui.value.copy(saving = false, error = result.message)
            ApiResult.Offline -> _ui.value = _ui.value.copy(
                saving = false,
                error = "You are offline. Try again when connected.",
            )
        }
    }

    /**
     * Only empties the box; the stored number is removed when save() runs.
     */
    fun clear() {
        onInput("")
    }

    companion object {
        /** What goes in the edit box for a saved value (prettified). */
        fun display(mobile: String?): String = MobileNumber.pretty(mobile)
    }
}
