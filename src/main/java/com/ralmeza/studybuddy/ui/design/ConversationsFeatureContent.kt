/*
 * Lists one child's conversation as a transcript under the child's name, one line per turn.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.ConversationTurn
import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
internal fun ColumnScope.ConversationsFeatureContent(child: ChildProfile, turns: List<ConversationTurn>) {
    Text(child.name, style = MaterialTheme.typography.titleLarge, color = BrandTokens.ink)
    for (t in turns) {
        // Only the exact role string "buddy" marks the tutor; any other role, including an unknown
        // one, is labelled and bolded as the child, so the child's lines stand out.
        val who = if (t.role == "buddy") "Buddy" else child.name
        Text("$who: ${t.text}", style = MaterialTheme.typography.bodyMedium, color = BrandTokens.ink,
            fontWeight = if (t.role == "buddy") FontWeight.Normal else FontWeight.Bold)
    }
}
