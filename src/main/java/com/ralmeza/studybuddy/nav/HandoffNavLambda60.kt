/*
 * Holds a composable lambda that calls C36Route with the given RouteCtx.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H60: @Composable (RouteCtx) -> Unit = { C36Route(it) }
