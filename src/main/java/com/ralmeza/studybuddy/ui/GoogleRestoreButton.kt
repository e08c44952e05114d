/*
 * Runs Google sign-in from Compose and passes the returned ID token to the view model to restore
 * data. rememberGoogleSignIn pairs an activity-result launcher with a start lambda and a busy flag
 * inside a GoogleSignInHandle. GoogleRestoreButton renders that handle as a button that is
 * disabled while busy. Control goes from start to the account picker, then the launcher callback,
 * then restoreViaGoogle, then a toast and onSignedIn. Both result branches clear busy.
 */
package com.ralmeza.studybuddy.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.ralmeza.studybuddy.AppViewModel
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.SbIcon
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

/** Imperative Google sign-in. Returns a handle whose `start()` opens the Google
 *  account picker and restores the family's data with the returned ID token;
 *  returns null when no Google web client id is configured. */
@Composable
fun rememberGoogleSignIn(
    app: AppViewModel,
    onSignedIn: (ok: Boolean) -> Unit = {}
): GoogleSignInHandle? {
    // Without a configured web client id no ID token can be requested, so this yields null and
    // callers render nothing.
    val webClientId = app.googleWebClientId ?: return null
    val context = LocalContext.current
    val busy = remember { mutableStateOf(false) }
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val idToken = runCatching {
                // A cancelled or failed sign-in surfaces as an ApiException from getResult;
                // runCatching folds that, and any other throw, into a null token.
                GoogleSignIn.getSignedInAccountFromIntent(result.data)
                    .getResult(ApiException::class.java).idToken
            }.getOrNull()
            if (idToken != null) {
                // busy stays true until the restore reports back, so the button remains disabled
                // during that work.
                app.restoreViaGoogle(idToken) { restored ->
                    busy.value = false
                    Toast.makeText(
                        context,
                        if (restored) "Signed in. Your family's data has been restored."
                        else "Could not restore. Please try again.",
                        Toast.LENGTH_LONG
                    ).show()
                    onSignedIn(restored)
                }
            } else {
                busy.value = false
                Toast.makeText(context, "Google sign-in was cancelled.", Toast.LENGTH_SHORT).show()
            }
        }
    val start = {
        busy.value = true
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build()
        launcher.launch(GoogleSignIn.getClient(context, options).signInIntent)
    }
    // Reading busy.value here subscribes this composable to the remembered state, so flipping it
    // recomposes and returns a fresh handle; the handle itself holds only a snapshot.
    return GoogleSignInHandle(start, busy.value)
}

@Composable
fun GoogleRestoreButton(app: AppViewModel, onRestored: () -> Unit = {}) {
    val sign = rememberGoogleSignIn(app) { ok ->
        if (ok) onRestored()
    } ?: return
    SecondaryButton(
        if (sign.busy) "Signing in…" else "Restore from my Google account",
        Modifier,
        false,
        icon = SbIcon.GOOGLE,
        onClick = sign.start,
        enabled = !sign.busy
    )
}
