package com.ralmeza.studybuddy.ui.design

import androidx.compose.ui.graphics.Color

/** A wardrobe cosmetic the child may have earned. `tint` is the drawn color. */
data class WardrobeItem(
    val id: String,
    val label: String,
    val earned: Boolean,
    val tint: Color,
)
