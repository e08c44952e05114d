/*
 * Lays out a passage as word chips that wrap onto new lines as width runs out, and reports a
 * chip's cleaned word through onWord when it is tapped. Each word is cleaned once, and that
 * cleaned form drives the highlight match, the tap callback and the spoken label, while the chip
 * still shows the word as written.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralmeza.studybuddy.ui.BrandTokens

/**
 * C16 read-together word chips: one tappable chip per word, in a wrapping flow. Tapping a chip
 * passes the word, stripped of trailing punctuation, to `onWord`. The word matching `highlight`
 * is emphasised with a Butter fill and ExtraBold.
 */
@Composable
internal fun ColumnScope.C16ReadTogetherColumnContent(
    words: List<String>,
    highlight: String?,
    onWord: (String) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(Space.S),
        verticalArrangement = Arrangement.spacedBy(Space.S),
    ) {
        // trim drops these marks from both ends, so "cat!" and "cat," both become "cat". A word
        // made only of punctuation becomes an empty string.
        words.forEach { word ->
            val clean = word.trim('.', ',', '!', '?')
            // A null highlight leaves every chip plain. Matching ignores case, so with highlight
            // "the" both "The" and "the." are emphasised.
            val isLive = highlight != null && clean.equals(highlight, ignoreCase = true)
            // clip precedes background so the Butter fill is rounded, and clickable precedes
            // padding so the padded area is tappable too.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(Space.S))
                    .background(if (isLive) BrandTokens.butter else Color.Transparent)
                    .clickable(role = Role.Button) { onWord(clean) }
                    .semantics { contentDescription = "Hear the word $clean" }
                    .padding(horizontal = 4.dp, vertical = 2.dp),
            ) {
                Text(
                    word,
                    color = BrandTokens.ink,
                    fontWeight = if (isLive) FontWeight.ExtraBold else FontWeight.Medium,
                    style = MaterialTheme.typography.headlineSmall.copy(fontSize = 26.sp),
                )
            }
        }
    }
}
