package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composable

import com.ralmeza.studybuddy.ui.BrandTokens

/**
 * Shows name as a tag in BrandTokens.lilac.
 */
internal class BuddyHomeTagContent(private val name: String) {
    @Composable
    operator fun invoke() {
        Tag(name, BrandTokens.lilac)
    }

}
