/*
 * Composable lambda that hands its RouteCtx argument unchanged to P11Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val HandoffNavLambda3: @Composable (RouteCtx) -> Unit = {
    P11Route(it)
}
