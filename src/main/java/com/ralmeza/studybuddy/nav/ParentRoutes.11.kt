package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ralmeza.studybuddy.account.AuthSession
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.ui.ActivityRoutes
import com.ralmeza.studybuddy.ui.design.P14Settings

// Parent settings screen: wires the managed child's profile, the family list,
// the navigation callbacks, crash-report sending and the listen-setting toggle
// into the P14Settings screen.
@Composable
fun P14Route(c: RouteCtx) {
    val child = c.managed
    val crashNote = remember { mutableStateOf<String?>(null) }
    val context = androidx.compose.ui.platform.LocalContext.current
    // Read from KirtiServices only on first composition; after that the local state is the source
    // the switch shows.
    val listenEnabled = remember { mutableStateOf(KirtiServices.alwaysListen) }

    P14Settings(
        childName = child?.name ?: "",
        family = c.family.children.map { it.id to it.name },
        selectedChildId = child?.id,
        onPickChild = { id ->
            c.flow.parentChildId = id
        },
        onPick = remember(c, child) {
            { key ->
                c.flow.parentChildId = child?.id
                // Unknown keys fall back to "family"; "teacher" and "activities" do nothing when
                // no child is managed.
                when (key) {
                    "subjects" -> {
                        // Set before navigating so P07 opens in edit mode.
                        c.flow.setupMode = SetupMode.EDIT
                        c.go("P07")
                    }
                    "rhythm" -> c.go("P15")
                    "rewards" -> c.go("P16")
                    "teacher" -> child?.let { c.go(KirtiRules.R.teacher(it.id)) }
                    "accessibility" -> c.go("P22")
                    "activities" -> child?.let { c.go(ActivityRoutes.list(it.id, true)) }
                    "child" -> c.go("childDevice")
                    else -> c.go("family")
                }
            }
        },
        onSwitchProfile = remember(c) { { c.parentTab("P11") } },
        onSignIn = if (AuthSession.bearer == null) remember(c) {
            {
                // Set before navigating so the flag is already in place when P02 opens.
                c.flow.returning = true
                c.go("P02")
            }
        } else null,
        onSendReport = remember {
            {
                // Ignore repeated taps while a report is already being sent.
                if (crashNote.value != "Sending…") {
                    // The label doubles as the busy flag checked above, so it is set before
                    // sending; the callback's result text reopens the button for another try.
                    crashNote.value = "Sending…"
                    CrashLog.sendNow { ok ->
                        crashNote.value = if (ok) {
                            "Sent. Thank you — support can see it now."
                        } else {
                            "Could not send. Check the internet and try again."
                        }
                    }
                }
            }
        },
        crashReportStatus = crashNote.value,
        alwaysListen = listenEnabled.value,
        onToggleListen = remember(context) {
            {
                // Flip local state first, so the value saved is the new one.
                listenEnabled.value = !listenEnabled.value
                KirtiServices.saveListenSetting(context, listenEnabled.value)
            }
        },
        onNav = { c.parentNav("P14") },
    )
}
