package com.ralmeza.studybuddy

import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.nav.HandoffNavHost

/**
 * Root composable; openReminder defaults to false and passes unchanged to HandoffNavHost.
 */
@Composable
fun StudyBuddyApp(app: AppViewModel, openReminder: Boolean = false) {
    HandoffNavHost(app, openReminder)
}
