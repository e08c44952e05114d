/*
 * Composable lambda that calls SessionRoute with its RouteCtx and the fixed string "C11".
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda32: @Composable (RouteCtx) -> Unit = {
    SessionRoute(it, "C11")
}
