/*
 * Keeps a composable lambda whose only call is C34Route with the incoming RouteCtx.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H58: @Composable (RouteCtx) -> Unit = { C34Route(it) }
