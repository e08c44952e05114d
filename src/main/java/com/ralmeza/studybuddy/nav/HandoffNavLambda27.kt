/*
 * Composable lambda that hands its RouteCtx argument unchanged to C06Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda27: @Composable (RouteCtx) -> Unit = {
    C06Route(it)
}
