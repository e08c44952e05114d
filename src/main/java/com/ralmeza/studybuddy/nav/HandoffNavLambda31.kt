/*
 * Composable lambda that hands its RouteCtx argument unchanged to C10Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda31: @Composable (RouteCtx) -> Unit = {
    C10Route(it)
}
