/*
 * Holds a composable lambda that forwards its RouteCtx argument to ChildDeviceRoute.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H64: @Composable (RouteCtx) -> Unit = { ChildDeviceRoute(it) }
