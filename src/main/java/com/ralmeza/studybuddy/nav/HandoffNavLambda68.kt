/*
 * Holds a composable that passes its incoming RouteCtx directly to P08Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H68: @Composable (RouteCtx) -> Unit = { P08Route(it) }
