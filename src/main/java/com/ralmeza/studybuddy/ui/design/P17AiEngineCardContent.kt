/*
 * Renders the AI-engine card body as a ColumnScope composable. An explanatory line always shows
 * first. Below it comes either a sign-in button or a softer note, depending on
 * claudeLoginAvailable.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.ui.BrandTokens

/** AI-engine card body: copy, plus the Claude sign-in control when available. */
internal val P17AiEngineCardContent: @Composable ColumnScope.(
    claudeLoginAvailable: Boolean,
    onClaudeLogin: () -> Unit,
) -> Unit = { claudeLoginAvailable, onClaudeLogin ->
    Text(
        "Buddy's replies come from your chosen engine when it is available," +
            " and from built-in clues otherwise. The answer guard always applies.",
        style = smallStyle(),
        color = BrandTokens.ink,
    )
    if (claudeLoginAvailable) {
        // This is the only branch that wires up onClaudeLogin, so the callback can never fire
        // while sign-in is unavailable.
        SecondaryButton("Connect Claude sign-in", onClick = onClaudeLogin)
    } else {
        // The fallback note uses inkSoft so that it reads as secondary text.
        Text(
            "Custom endpoints are set by the Study Buddy team.",
            style = smallStyle(),
            color = BrandTokens.inkSoft,
        )
    }
}
