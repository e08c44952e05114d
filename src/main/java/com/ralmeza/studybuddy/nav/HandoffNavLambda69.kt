/*
 * Stores a composable lambda that calls P09Route with the received RouteCtx.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H69: @Composable (RouteCtx) -> Unit = { P09Route(it) }
