package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.ui.design.ChildProfileFeature

@Composable
fun ChildProfileRoute(c: RouteCtx) {
    // Without a selected child, render NoChild and skip the profile entirely.
    val ch = c.child ?: run { NoChild(c); return }
    ChildProfileFeature(c.app, ch.id, onBack = { c.back() }) { c.childNav("C27") }
}
