/*
 * Composable lambda that calls SessionRoute with its RouteCtx and the fixed string "C17".
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda39: @Composable (RouteCtx) -> Unit = {
    SessionRoute(it, "C17")
}
