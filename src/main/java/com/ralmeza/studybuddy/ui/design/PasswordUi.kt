package com.ralmeza.studybuddy.ui.design

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.account.ForgotStep
import com.ralmeza.studybuddy.account.ForgotUi
import com.ralmeza.studybuddy.account.PasswordAuthUi
import com.ralmeza.studybuddy.account.PasswordStage
import com.ralmeza.studybuddy.ui.BrandTokens
import kotlinx.coroutines.delay

// ──────────────────────────────────────────────────────────────────────────────
// P02 Password sign-in / create — the email + password path for the parent.
// One screen for both modes: the register/sign-in toggle is a text link.
// An existing email in create mode is not shown as an error; it offers
// `Sign in instead` or a different email.
// ──────────────────────────────────────────────────────────────────────────────

@Composable
fun P02PasswordSignIn(
    ui: PasswordAuthUi,
    onEmail: (String) -> Unit,
    onPassword: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onSubmit: () -> Unit,
    onSwitchMode: (toCreate: Boolean) -> Unit,
    onSignInInstead: () -> Unit,
    onGoogle: (() -> Unit)?,
    googleBusy: Boolean = false,
    onBack: () -> Unit,
    /** Forgot-password actions. Null when not offered. */
    forgot: ForgotActions? = null,
) {
    // The recovery flow replaces this screen in place while it is open.
    ui.forgot?.let { forgotUi ->
        if (forgot != null) {
            // The recovery flow is shown only when both its state and its actions exist. The early
            // return keeps the sign-in form from being composed underneath it. With state but no
            // actions, the normal form shows instead.
            P02ForgotPassword(forgotUi, forgot)
            return
        }
    }
    // Only the Busy stage counts as busy. It drives the submit button's loading state, not the
    // Google button.
    val busy = ui.stage == PasswordStage.Busy
    SbScreen(
        audience = Audience.PARENT,
        title = "Hello, grown-up",
        subtitle = if (ui.registering)
            "Create your family account. It keeps your child's homework safe."
        else
            "Sign in to your family account.",
        onBack = onBack,
    ) {
        // The brand mark, centred above the form.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) { BrandMark(96.dp) }

        Field(
            label = "Email address (required)",
            value = ui.email,
            onValue = onEmail,
            placeholder = "you@example.com",
            keyboard = KeyboardType.Email,
        )
        Field(
            label = if (ui.registering) "Choose a password" else "Password",
            value = ui.password,
            onValue = onPassword,
            placeholder = if (ui.registering) "At least 8 characters" else "",
            keyboard = KeyboardType.Password,
            secret = true,
        )
        // The confirm field exists only in create mode. Sign-in never shows or uses ui.confirm.
        if (ui.registering) {
            Field(
                label = "Type the password again",
                value = ui.confirm,
                onValue = onConfirm,
                keyboard = KeyboardType.Password,
                secret = true,
            )
        }
        // Offered in sign-in mode, or when the email already has an account.
        if (forgot != null && (!ui.registering || ui.stage == PasswordStage.Exists)) {
            // Shown in sign-in mode, or in create mode only after the email turned out to exist.
            TextLink("Forgot password?", onClick = forgot.open)
        }

        // Ink, not error-red, when the email already exists: it is
        // information with a next step, not a mistake.
        ui.error?.let {
            Text(
                it,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = if (ui.stage == PasswordStage.Exists) BrandTokens.ink
                else MaterialTheme.colorScheme.error,
                style = smallStyle(),
            )
        }

        Spacer(Modifier.height(Space.S))

        // An existing email swaps the submit button and mode toggle for these two choices, so
        // create cannot be resubmitted with the same address.
        if (ui.stage == PasswordStage.Exists) {
            PrimaryButton("Sign in instead", onClick = onSignInInstead)
            // Uses the same callback as typing, with an empty string, to clear the email.
            SecondaryButton("Use a different email") { onEmail("") }
        } else {
            PrimaryButton(
                label = if (ui.registering) "Create account" else "Sign in",
                enabled = ui.canSubmit,
                loading = busy,
                loadingLabel = if (ui.registering) "Creating…" else "Signing in…",
                onClick = onSubmit,
            )
            // The mode toggle between sign-in and create.
            TextLink(
                label = if (ui.registering) "I already have an account"
                else "New here? Create an account",
                onClick = { onSwitchMode(!ui.registering) },
            )
        }
        // Offered in every stage when a handler is given. googleBusy is separate from the password
        // busy state and disables only this button.
        if (onGoogle != null) {
            SecondaryButton(
                label = if (googleBusy) "Signing in…" else "Continue with Google",
                icon = SbIcon.GOOGLE,
                enabled = !googleBusy,
                onClick = onGoogle,
            )
        }
        Centered("By continuing, review our Terms and Privacy notice.")
    }
}

/**
 * In-place forgot password: the email step, then the 6-digit code and
 * new password step, shown inside [P02PasswordSignIn].
 */
@Composable
fun P02ForgotPassword(f: ForgotUi, a: ForgotActions) {
    // Back closes the forgot flow, like the close button.
    BackHandler(onBack = a.close)

    // The inline error line shared by both steps, announced politely.
    val errorLine = @Composable {
        // Renders nothing while f.error is null. Both steps place it just above their primary
        // button.
        f.error?.let {
            Text(
                it,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.error,
                style = smallStyle(),
            )
        }
    }

    // Resend countdown: one tick per second while time is left; re-keyed on
    // every change of the remaining seconds.
    LaunchedEffect(f.resendLeftSec) {
        // Each tick should change resendLeftSec, which re-keys and restarts this effect. A value
        // of 30 gives 30 one-second ticks before it reaches 0 and stops. Leaving the composition
        // cancels a pending delay.
        if (f.resendLeftSec > 0) { delay(1000); a.tick() }
    }

    SbScreen(
        audience = Audience.PARENT,
        title = "Reset your password",
        subtitle = if (f.step == ForgotStep.Email)
            "We'll email you a 6-digit code."
        else
            "Enter the code and choose a new password.",
        onBack = a.close,
    ) {
        if (f.step == ForgotStep.Email) {
            Field(
                label = "Email address",
                value = f.email,
                onValue = a.onEmail,
                placeholder = "you@example.com",
                keyboard = KeyboardType.Email,
            )
            errorLine()
            PrimaryButton(
                label = "Send code",
                enabled = f.canSend,
                loading = f.busy,
                loadingLabel = "Sending…",
                onClick = a.send,
            )
            TextLink("Back to sign in", onClick = a.close)
        } else {
            // Informational text for the code step, in ink rather than error colour. Nothing is
            // shown when f.info is null.
            f.info?.let {
                Text(
                    it,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = BrandTokens.ink,
                    style = smallStyle(),
                )
            }
            // A numeric keyboard. secret is not set, so the code stays readable as it is typed.
            Field(
                label = "6-digit code",
                value = f.code,
                onValue = a.onCode,
                placeholder = "123456",
                keyboard = KeyboardType.NumberPassword,
            )
            Field(
                label = "New password",
                value = f.newPassword,
                onValue = a.onPassword,
                placeholder = "At least 8 characters",
                keyboard = KeyboardType.Password,
                // One toggle shows or hides both password fields.
                secret = !f.showPassword,
            )
            Field(
                label = "Type the new password again",
                value = f.confirm,
                onValue = a.onConfirm,
                keyboard = KeyboardType.Password,
                secret = !f.showPassword,
            )
            TextLink(
                if (f.showPassword) "Hide passwords" else "Show passwords",
                onClick = a.toggleShow,
            )
            errorLine()
            PrimaryButton(
                label = "Change password and sign in",
                enabled = f.canReset,
                loading = f.busy,
                loadingLabel = "Changing…",
                onClick = a.reset,
            )
            // A countdown until a new code may be requested.
            if (f.resendLeftSec > 0) {
                // Replaces the resend link until the countdown reaches 0.
                Centered("You can ask for a new code in ${f.resendLeftSec} s")
            } else {
                // Resending reuses the same send action as the email step.
                TextLink("Send a new code", onClick = a.send)
            }
            // Returns to choosing an email instead of closing the whole recovery flow.
            TextLink("Use a different email", onClick = a.changeEmail)
        }
    }
}
