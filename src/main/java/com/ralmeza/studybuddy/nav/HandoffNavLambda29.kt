/*
 * Composable lambda that hands its RouteCtx argument unchanged to C08Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda29: @Composable (RouteCtx) -> Unit = {
    C08Route(it)
}
