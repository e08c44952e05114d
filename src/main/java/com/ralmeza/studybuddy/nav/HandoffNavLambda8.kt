/*
 * Keeps a composable lambda that passes its RouteCtx argument on to P16Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H8: @Composable (RouteCtx) -> Unit = { P16Route(it) }
