/*
 * Wraps SetupRoute in a composable value that receives and passes on a RouteCtx.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H65: @Composable (RouteCtx) -> Unit = { SetupRoute(it) }
