/*
 * Stores a composable lambda that hands the given RouteCtx to ChildProfileRoute.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H66: @Composable (RouteCtx) -> Unit = { ChildProfileRoute(it) }
