package com.ralmeza.studybuddy.ui.design

import androidx.compose.ui.unit.dp

/**
 * StudyBuddy spacing and geometry tokens.
 */
object Space {
    // ── Spacing scale (4-pt) ──────────────────────────────
    val XS = 4.dp; val S = 8.dp; val M = 12.dp; val L = 16.dp
    /**
     * XL and XXL continue the 4-pt scale at 6 and 8 steps.
     */
    val XL = 24.dp; val XXL = 32.dp

    // ── Layout constants ──────────────────────────
    val Gutter = 24.dp            // phone horizontal gutter
    val cardRadius = 24.dp        // cards/panels
    val buttonRadius = 20.dp      // buttons/inputs
    /**
     * Child tap targets are 8dp larger than parent targets.
     */
    val ChildTarget = 56.dp        // child-facing tap target
    val ParentTarget = 48.dp       // parent-facing tap target
}
