package com.ralmeza.studybuddy.ui.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Audience mode: body text size in sp and minimum touch target size.
 */
enum class Audience(val bodySp: Int, val target: Dp) {
    /**
     * Younger audiences get larger text and targets, from 16sp/48dp up to 20sp/64dp.
     */
    PARENT(bodySp = 16, target = 48.dp),
    CHILD(bodySp = 18, target = 56.dp),
    YOUNG(bodySp = 20, target = 64.dp)
}
