/*
 * Stores a composable lambda that passes its RouteCtx straight to P06Route.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H56: @Composable (RouteCtx) -> Unit = { P06Route(it) }
