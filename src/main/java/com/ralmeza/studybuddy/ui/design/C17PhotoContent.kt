/*
 * Stacks, in order, a fixed "Your notebook" heading, the optional photo, the question in the
 * action colour and a butter-coloured tag holding ask, all inside the caller's column.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
internal fun ColumnScope.C17PhotoContent(
    photo: ImageBitmap?,
    question: String,
    ask: String
) {
    // If a photo of the written work was attached, it shows here above
    // the question.
    Text(
        "Your notebook",
        style = MaterialTheme.typography.titleSmall,
        color = BrandTokens.inkSoft
    )
    // With photo null the heading sits directly above the question and nothing reserves the
    // photo's space.
    if (photo != null) {
        // Crop fills a full-width 180dp box with Space.L rounded corners, so any photo shape gives
        // the same layout height.
        Image(
            bitmap = photo,
            contentDescription = "Photo of your written work",
            modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(Space.L)),
            contentScale = ContentScale.Crop
        )
    }
    Text(
        question,
        style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Medium),
        color = BrandTokens.action
    )
    // The ask text appears as a tag under the question rather than as a second heading.
    Tag(ask, BrandTokens.butter)
}
