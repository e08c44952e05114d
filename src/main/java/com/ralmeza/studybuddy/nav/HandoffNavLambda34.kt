/*
 * Composable lambda that hands its RouteCtx argument unchanged to P04Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda34: @Composable (RouteCtx) -> Unit = {
    P04Route(it)
}
