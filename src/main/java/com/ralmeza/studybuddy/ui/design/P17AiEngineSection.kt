/*
 * Wraps the AI-engine card body in a lilac Pastel container and passes both parameters straight
 * through.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
internal fun P17AiEngineSection(
    claudeLoginAvailable: Boolean,
    onClaudeLogin: () -> Unit,
) {
    Pastel(color = BrandTokens.lilac) { P17AiEngineCardContent(claudeLoginAvailable, onClaudeLogin) }
}
