/*
 * Shows a shop request the child has already made as two text lines: a bold heading, then a status
 * line tagged for tests. Both lines are read from the request given at construction.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

import com.ralmeza.studybuddy.kirti.KShopRequest
import com.ralmeza.studybuddy.ui.BrandTokens

class ChildRewardsRequestContent(
    private val request: KShopRequest,
) {
    @Composable
    fun ColumnScope.Content() {
        // A null emoji falls back to the gift emoji, and the price text is built from the
        // request's price and metal.
        Text(
            "${request.emoji ?: "🎁"}  ${request.title} · ${price(request.price, request.metal)}",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = BrandTokens.ink,
        )
        Text(
            requestStatus(request),
            style = MaterialTheme.typography.bodyLarge,
            color = BrandTokens.ink,
            modifier = Modifier.testTag("kirti-shop-status"),
        )
    }
}
