/*
 * Keeps a composable lambda that passes the RouteCtx on to ClassroomRoute unchanged.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H62: @Composable (RouteCtx) -> Unit = { ClassroomRoute(it) }
