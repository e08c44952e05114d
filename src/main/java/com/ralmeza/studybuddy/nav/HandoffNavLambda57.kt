/*
 * Holds a composable that forwards the received RouteCtx unchanged to C33Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H57: @Composable (RouteCtx) -> Unit = { C33Route(it) }
