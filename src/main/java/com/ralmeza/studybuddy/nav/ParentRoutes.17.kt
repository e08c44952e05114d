package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.account.AuthSession
import com.ralmeza.studybuddy.account.ChildDeletionViewModel
import com.ralmeza.studybuddy.account.DeleteChildUi
import com.ralmeza.studybuddy.data.AccessibilityPrefs
import com.ralmeza.studybuddy.ui.design.P21DeleteProfile
import com.ralmeza.studybuddy.ui.design.P22Accessibility
import kotlinx.coroutines.Job

// The P21 and P22 parent route screens.
// Members used here but declared elsewhere in this file:
// @Composable private fun MissingChild(ctx: RouteCtx)
// @Composable private fun deletionVm(ctx: RouteCtx): ChildDeletionViewModel

@Composable
fun P21Route(ctx: RouteCtx) {
    val vm = deletionVm(ctx)
    val uiState: DeleteChildUi? by vm.ui.collectAsState()
    var inFlight by remember { mutableStateOf(false) }
    // Copied into a local so the null check below smart-casts it; a delegated state property
    // cannot be smart-cast, and the callbacks read this snapshot.
    val ui = uiState
    if (ui == null) {
        // Leave the screen once there is nothing left to show, but only if it is still on top.
        LaunchedEffect(Unit) {
            if (ctx.nav.currentBackStackEntry?.id == ctx.entry?.id) ctx.back()
        }
        return
    }

    // Marks the screen busy until the given job completes.
    fun run(job: Job) {
        inFlight = true
        // Runs on success, failure or cancellation, so busy is cleared however the job ends.
        job.invokeOnCompletion { inFlight = false }
    }

    fun onDeleteKey(k: String) {
        // The ⌫ key removes the last character; on empty text it stays empty.
        vm.onTyped(if (k == "⌫") ui.typed.dropLast(1) else ui.typed + k)
    }

    P21DeleteProfile(
        ui = ui,
        onTyped = vm::onTyped,
        onConfirmName = { run(vm.confirmName()) },
        onNeedHelp = { vm.cancel(); ctx.back() },
        onDeleteKey = ::onDeleteKey,
        onVerify = { run(vm.verify()) },
        onResend = { run(vm.resendCode()) },
        onCancel = {
            vm.cancel()
            // Pop back to P20; fall back to a plain back if it is not on the stack.
            if (!ctx.nav.popBackStack("P20", false)) ctx.back()
        },
        parentEmail = AuthSession.email.orEmpty(),
        busy = inFlight,
    )
}

@Composable
fun P22Route(c: RouteCtx) {
    val child = c.managed ?: return MissingChild(c)
    // Edits stay in this composition and reach the app only through onSave; onBack discards them.
    var prefs: AccessibilityPrefs by remember { mutableStateOf(child.accessibility) }
    P22Accessibility(
        childName = child.name,
        prefs = prefs,
        onChange = { updated -> prefs = updated },
        onSave = {
            c.app.updateChild(child.id) { it.copy(accessibility = prefs) }
            c.back()
        },
        onBack = { c.back() },
    )
}
