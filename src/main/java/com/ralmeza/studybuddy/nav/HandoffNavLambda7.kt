/*
 * Wraps P15Route as a composable value that forwards a RouteCtx unchanged.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H7: @Composable (RouteCtx) -> Unit = { P15Route(it) }
