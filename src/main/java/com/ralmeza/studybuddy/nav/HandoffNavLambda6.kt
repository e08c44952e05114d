/*
 * Stores a composable lambda that hands its RouteCtx to P14Route as is.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H6: @Composable (RouteCtx) -> Unit = { P14Route(it) }
