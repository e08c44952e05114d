package com.ralmeza.studybuddy.nav

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.ui.design.GateMode
import com.ralmeza.studybuddy.ui.design.P10ParentGate

@Composable
fun P10Route(c: RouteCtx) {
    // A new PIN is entered twice (create + confirm); once one exists the
    // gate asks for it to unlock.
    val creating = c.family.parentPin == null || c.flow.resetParentPin
    var pin by remember { mutableStateOf("") }
    var first by remember { mutableStateOf<String?>(null) }
    var gateError by remember { mutableStateOf<String?>(null) }
    val base = when {
        !creating -> GateMode.UNLOCK
        first == null -> GateMode.CREATE
        else -> GateMode.CONFIRM
    }

    fun proceed() {
        val target = c.flow.afterGate ?: "P11"
        // Clear the pending target so a later visit to the gate falls back to P11 instead of
        // repeating this destination.
        c.flow.afterGate = null
        // A parent acts now, so no child is active any more.
        c.app.activeChildId = null
        KirtiServices.setParentUnlocked(true)
        when (target) {
            "P11", "C01", "P01" -> c.reset(target)
            "settings:mic" -> {
                // Pop the gate before opening settings, so returning lands on the previous screen.
                c.back()
                // Open this app's system settings page; failures are ignored.
                runCatching {
                    c.context.startActivity(
                        Intent(
                            "android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:" + c.context.packageName)
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            "reset-pin" -> {
                c.flow.parentChildId = c.flow.childId
                c.flow.setupMode = SetupMode.RESET_PIN
                // Rebuild the stack on P11 first, so leaving P09 returns to P11 rather than to the
                // gate.
                c.reset("P11")
                c.go("P09")
            }
            else -> c.nav.navigate(target) { popUpTo("P10") { inclusive = true } }
        }
    }

    fun submit(entered: String) {
        if (base == GateMode.UNLOCK) {
            if (c.app.verifyParentPin(entered)) {
                proceed()
            } else {
                gateError = "That PIN is not right. Try again."
            }
        } else if (base == GateMode.CREATE) {
            first = entered
            gateError = null
        } else if (entered == first) {
            c.flow.resetParentPin = false
            c.app.setupParent(entered) { proceed() }
        } else {
            // A mismatch drops the first entry, which sends the gate back to CREATE.
            first = null
            gateError = "The PINs did not match. Let's start again."
        }
    }

    P10ParentGate(
        pinLength = pin.length,
        mode = base,
        error = gateError,
        onKey = { k ->
            pin = if (k == "⌫") pin.dropLast(1) else (pin + k).take(4)
            if (pin.length == 4) {
                // Copy the four digits before clearing the PIN, so the dots empty at once and the
                // next entry starts fresh.
                val done = pin
                pin = ""
                submit(done)
            }
        },
        onBiometric = if (base == GateMode.UNLOCK && biometricAvailable(c.context)) {
            { showBiometric(c.context) { proceed() } }
        } else null,
        onForgot = if (base == GateMode.UNLOCK) ({ c.go("P23") }) else null,
        // Shown only when there is a screen to go back to.
        onBack = if (c.nav.previousBackStackEntry != null) ({
            // Leaving without unlocking also discards the pending destination.
            c.flow.afterGate = null
            c.back()
        }) else null,
    )
}
