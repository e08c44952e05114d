/*
 * Composable lambda that hands its RouteCtx argument unchanged to P12Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda4: @Composable (RouteCtx) -> Unit = {
    P12Route(it)
}
