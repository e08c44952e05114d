package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composable

import com.ralmeza.studybuddy.ui.BrandTokens

/**
 * C12 gentle hint: an ItemCard carrying the hint title and body on the Butter swatch.
 */
@Composable
internal fun C12GentleHintContent(
    hintTitle: String,
    hintBody: String,
) {
    // The Butter accent marks the card as a hint. Title and body are passed through unchanged.
    ItemCard(
        title = hintTitle,
        body = hintBody,
        accent = BrandTokens.butter,
    )
}
