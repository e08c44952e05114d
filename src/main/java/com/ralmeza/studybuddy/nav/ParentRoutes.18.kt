package com.ralmeza.studybuddy.nav

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmeza.studybuddy.account.AuthSession
import com.ralmeza.studybuddy.account.EmailLoginViewModel
import com.ralmeza.studybuddy.account.EmailSignInStage
import com.ralmeza.studybuddy.ui.design.P23Recover
import com.ralmeza.studybuddy.ui.design.P24Reminders
import com.ralmeza.studybuddy.ui.design.P25ProviderAttention

@Composable
fun P23Route(c: RouteCtx) {
    val model: EmailLoginViewModel = viewModel()
    val ui by model.ui.collectAsState()
    val email = AuthSession.email.orEmpty()
    LaunchedEffect(ui.stage) {
        if (ui.stage == EmailSignInStage.Done) {
            c.flow.resetParentPin = true
            c.flow.afterGate = "P11"
            // Inclusive popUpTo clears any existing P10 entry, so only one gate sits on the back
            // stack.
            c.nav.navigate("P10") { popUpTo("P10") { inclusive = true } }
        }
    }
    P23Recover(
        email,
        ui,
        { model.onEmailChange(email); model.submitEmail() },
        // "⌫" is the keypad's backspace key
        { k -> model.onCodeChange(if (k == "⌫") ui.code.dropLast(1) else ui.code + k) },
        { model.submitCode() },
        model::resend
    ) { c.back() }
}

@Composable
fun P24Route(c: RouteCtx) {
    // Seeded once from the family; later family changes do not reset edits.
    var prefs by remember { mutableStateOf(c.family.reminderPrefs) }
    var allowed by remember { mutableStateOf(notificationsAllowed(c.context)) }
    // Prefs are saved and the screen closes whether or not permission was granted; only `allowed`
    // records the answer.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        allowed = it
        c.app.updateFamily { family -> family.copy(reminderPrefs = prefs.copy(showBanner = true)) }
        c.back()
    }
    P24Reminders(
        prefs,
        allowed,
        { prefs = it },
        {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions save
            // without asking.
            if (!allowed && Build.VERSION.SDK_INT >= 33) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                c.app.updateFamily { family -> family.copy(reminderPrefs = prefs.copy(showBanner = true)) }
                c.back()
            }
        }
    ) {
        // This path saves the stored prefs, dropping edits made here, and only turns showBanner
        // on.
        c.app.updateFamily { family -> family.copy(reminderPrefs = family.reminderPrefs.copy(showBanner = true)) }
        c.back()
    }
}

@Composable
fun P25Route(c: RouteCtx) {
    val family = c.family
    val note = remember { mutableStateOf<String?>(null) }
    // popBackStack returns false when P17 is not on the stack; only then is P17 opened fresh.
    P25ProviderAttention(
        providerLabel(family.llm.provider),
        "••••",
        note.value,
        { note.value = "The provider did not confirm the key yet. Study Buddy keeps using the included route." },
        { if (!c.nav.popBackStack("P17", false)) c.go("P17") },
        { c.app.revokeLlmKey(); if (!c.nav.popBackStack("P17", false)) c.go("P17") },
    ) { c.back() }
}
