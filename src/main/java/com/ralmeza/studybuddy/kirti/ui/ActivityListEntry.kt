/*
 * Shows ActivitiesScreen for a child, always passing true as second argument.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun ActivityListEntry(childId: String, nav: NavHostController) {
    ActivitiesScreen(childId, true, nav)
}
