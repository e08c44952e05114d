package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

/** State shared across the child-setup and play flows. */
class FlowState : ViewModel() {
    /** What to run again once the network is back. */
    var offlineRetry: (() -> Unit)? = null
    /**
     * Held as Compose state so reading screens recompose on change; offlineRetry is a plain field
     * and does not. Being in a ViewModel, these survive configuration changes.
     */
    var childId by mutableStateOf<String?>(null)
    var parentChildId: String? by mutableStateOf(null)   // which kid the dashboard is looking at
    var draft by mutableStateOf(ChildDraft())            // a kid opened for editing
    var setupMode by mutableStateOf<SetupMode?>(SetupMode.ONBOARDING)
    var returning by mutableStateOf(false)
    var afterGate: String? by mutableStateOf(null)       // where the PIN gate returns to
    var resetParentPin by mutableStateOf(false)
    var homeworkId: String? by mutableStateOf(null)
    var reminderPending by mutableStateOf(false)
    var requestedReward: String? by mutableStateOf(null)
    /** Describes the action that needs the network. */
    var offlineWhat by mutableStateOf("checking your answers")
    var writtenWork by mutableStateOf(false)
    var workPhoto: String? by mutableStateOf(null)
    var tappedProfile: String? by mutableStateOf(null)
    var kirtiHomeworkId: String? by mutableStateOf(null)
}
