package com.ralmeza.studybuddy

import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.nav.HandoffNavHost

/**
 * Root composable; handoff defaults to false and passes unchanged to HandoffNavHost.
 */
@Composable
fun StudyBuddyApp(app: AppViewModel, handoff: Boolean = false) {
    HandoffNavHost(app, handoff)
}
