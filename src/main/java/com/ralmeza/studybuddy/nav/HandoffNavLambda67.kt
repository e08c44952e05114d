/*
 * Keeps a composable lambda whose single call is P07Route with the RouteCtx.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H67: @Composable (RouteCtx) -> Unit = { P07Route(it) }
