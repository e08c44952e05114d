package com.ralmeza.studybuddy.ui

/** Handle to an in-flight/ready Google sign-in, returned by
 *  [rememberGoogleSignIn]. `start()` opens the Google account picker; `busy`
 *  reflects the work so the caller can disable/label its own button. */
class GoogleSignInHandle(val start: () -> Unit, val busy: Boolean)
