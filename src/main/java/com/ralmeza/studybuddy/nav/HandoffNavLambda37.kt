/*
 * Composable lambda that calls SessionRoute with its RouteCtx and the fixed string "C15".
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda37: @Composable (RouteCtx) -> Unit = {
    SessionRoute(it, "C15")
}
