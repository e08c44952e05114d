/*
 * Composable lambda that calls SessionRoute with its RouteCtx and the fixed string "C16".
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda38: @Composable (RouteCtx) -> Unit = {
    SessionRoute(it, "C16")
}
