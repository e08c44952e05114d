/*
 * Forwards the RouteCtx to SessionRoute, along with the fixed string argument "C35".
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H59: @Composable (RouteCtx) -> Unit = { SessionRoute(it, "C35") }
