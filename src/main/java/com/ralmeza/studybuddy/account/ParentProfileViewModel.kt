package com.ralmeza.studybuddy.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Thin Android wrapper over the shared [ParentProfileController]. When no account API is
 * available there is no controller and the displayed ui is [off].
 */
class ParentProfileViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The session is read through a lambda on each call rather than captured once, so the
     * controller always sees the current one.
     */
    private val controller: ParentProfileController? =
        AccountGraph.api(app)?.let { api ->
            ParentProfileController(api, { AccountGraph.sessions(app).current() })
        }
    /**
     * Nothing ever updates this flow, so without an API the screen stays at default values.
     */
    private val off = MutableStateFlow(ParentProfileUi())

    /** Live profile state. */
    val ui: StateFlow<ParentProfileUi> = controller?.ui ?: off

    init {
        // This runs after the controller property is initialised because Kotlin runs initialisers
        // in declaration order.
        refresh()
    }

    /** Reload the profile (no-op when there is no controller). */
    fun refresh(): Job = viewModelScope.launch { controller?.load() }

    fun onInput(text: String) { controller?.onInput(text) }

    /** Save the profile through the controller (no-op when there is no controller). */
    fun save(): Job = viewModelScope.launch { controller?.save() }

    fun clear() { controller?.clear() }
}
