/*
 * Returns a composable lambda that captures all ten arguments and, each time it is invoked, calls
 * job80Content with them unchanged.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("FunctionName")
private fun Job80ContentLambda(text: String, title: String, subtitle: String, selected: Boolean, tag: String, modifier: Modifier, enabled: Boolean, onClick: () -> Unit, changedFlags: Int, defaultMask: Int): @Composable () -> Unit = {
    job80Content(text, title, subtitle, selected, tag, modifier, enabled, onClick, changedFlags, defaultMask)
}
