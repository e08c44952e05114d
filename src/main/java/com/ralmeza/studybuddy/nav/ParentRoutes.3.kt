package com.ralmeza.studybuddy.nav

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.ralmeza.studybuddy.account.EmailLoginViewModel
import com.ralmeza.studybuddy.account.EmailSignInStage
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.P03CheckEmail
import com.ralmeza.studybuddy.wire.WireRules

private fun setBusy(state: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isBusy(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

/** Attach the busy flag to the VM's submit — the flag clears when the
 *  job completes, whatever the outcome. */
private fun submitEmailWithBusy(
    vm: EmailLoginViewModel,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    setBusy(busy, true)
    vm.submitEmail().invokeOnCompletion { setBusy(busy, false) }
}

/** Once the store settles, go to the profiles if the login rules say so,
 *  otherwise to P04 on top of P01. */
private fun continueDeviceOnly(c: RouteCtx) {
    c.app.afterStoreSettles { fresh ->
        val hasChildren = WireRules.afterLogin(fresh, true) ==
            WireRules.AfterLogin.PROFILES
        if (hasChildren) c.reset("C01")
        else c.nav.navigate("P04") {
            // Keeps P01 under P04 so back returns there; launchSingleTop avoids stacking a second
            // P04.
            popUpTo("P01") { inclusive = false }
            launchSingleTop = true
        }
    }
}

@Composable
private fun AfterLoginDialog(c: RouteCtx, s: AfterLoginState, retryRestore: ((Boolean) -> Unit) -> Unit) {
    // Draws nothing unless a failed restore has set retry.
    if (!s.retry) return
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Got signed in") },
        text = {
            Text(
                if (s.retrying) "Trying again…" else
                    "You are signed in, but Study Buddy's server could not be reached to bring back your family's data. " +
                        "Try again, or start fresh on this phone (your data is restored automatically later).",
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    s.retrying = true
                    retryRestore { ok ->
                        s.retrying = false
                        // On failure retry stays set, so the dialog stays up for another try or a
                        // fresh start.
                        if (ok) { s.retry = false; s.proceed(c, true) }
                    }
                },
                enabled = !s.retrying,
            ) { Text("Try again") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    s.retry = false
                    c.nav.navigate("P04") {
                        popUpTo("P01") { inclusive = false }; launchSingleTop = true
                    }
                },
                enabled = !s.retrying,
            ) { Text("Start fresh") }
        },
        containerColor = BrandTokens.canvas,
    )
}

@Composable
fun P03Route(c: RouteCtx) {
    val vm = signInVm(c)
    val ui by vm.ui.collectAsState()
    val s = remember { AfterLoginState() }
    // Keyed on stage, so proceed runs once each time the stage becomes Done, not on every
    // recomposition.
    LaunchedEffect(ui.stage) {
        if (ui.stage == EmailSignInStage.Done) s.proceed(c, vm.restoredFromServer)
    }
    P03CheckEmail(
        ui = ui,
        // "⌫" deletes the last digit, any other key appends.
        onKey = { k ->
            vm.onCodeChange(if (k == "⌫") ui.code.dropLast(1) else ui.code + k)
        },
        onEnter = { vm.submitCode() },
        onResend = { vm.resend() },
        onOpenMail = { vm.changeEmail(); c.back() },
        onWrongEmail = { vm.changeEmail(); c.back() },
    )
    AfterLoginDialog(c, s) { vm.retryRestore(it) }
}
