/*
 * Composable lambda that hands its RouteCtx argument unchanged to C04Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda25: @Composable (RouteCtx) -> Unit = {
    C04Route(it)
}
