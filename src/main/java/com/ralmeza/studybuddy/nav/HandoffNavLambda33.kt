/*
 * Composable lambda that calls SessionRoute with its RouteCtx and the fixed string "C12".
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda33: @Composable (RouteCtx) -> Unit = {
    SessionRoute(it, "C12")
}
