/*
 * Opens ActivityDetailScreen for one child's record, always passing true as third argument.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun ActivityDetailEntry(childId: String, clientId: String, nav: NavHostController) {
    ActivityDetailScreen(childId, clientId, true, nav)
}
