/*
 * Composable lambda that hands its RouteCtx argument unchanged to C09Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda30: @Composable (RouteCtx) -> Unit = {
    C09Route(it)
}
