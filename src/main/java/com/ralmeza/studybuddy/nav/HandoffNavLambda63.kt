/*
 * Stores a composable whose body calls ConversationsRoute with the received RouteCtx.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable

internal val H63: @Composable (RouteCtx) -> Unit = { ConversationsRoute(it) }
