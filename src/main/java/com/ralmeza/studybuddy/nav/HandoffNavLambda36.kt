/*
 * Composable lambda that calls SessionRoute with its RouteCtx and the fixed string "C14".
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda36: @Composable (RouteCtx) -> Unit = {
    SessionRoute(it, "C14")
}
