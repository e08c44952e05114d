/*
 * Wraps FamilyRoute as a composable value that takes a RouteCtx and forwards it.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H61: @Composable (RouteCtx) -> Unit = { FamilyRoute(it) }
