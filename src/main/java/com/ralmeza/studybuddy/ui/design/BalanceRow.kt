package com.ralmeza.studybuddy.ui.design

import androidx.compose.ui.graphics.Color

/** Balance row: label, minutes against a target, and a display colour. */
data class BalanceRow(
    val label: String,
    val minutes: Int,
    val target: Int,
    val color: Color
)
