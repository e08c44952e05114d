/*
 * Composable lambda that hands its RouteCtx argument unchanged to C05Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda26: @Composable (RouteCtx) -> Unit = {
    C05Route(it)
}
