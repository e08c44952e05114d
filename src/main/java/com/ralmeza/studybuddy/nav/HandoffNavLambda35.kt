/*
 * Composable lambda that calls SessionRoute with its RouteCtx and the fixed string "C13".
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda35: @Composable (RouteCtx) -> Unit = {
    SessionRoute(it, "C13")
}
