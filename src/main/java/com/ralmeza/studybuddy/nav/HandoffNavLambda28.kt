/*
 * Composable lambda that hands its RouteCtx argument unchanged to C07Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda28: @Composable (RouteCtx) -> Unit = {
    C07Route(it)
}
