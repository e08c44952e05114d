/*
 * Supplies the two halves of a shared action row inside the caller's Row: a rounded, tappable
 * camera-and-label group that calls onPhoto, and a text link that calls onBreak. Each half takes
 * weight 1f, so the two split the row's width equally.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.ralmeza.studybuddy.ui.BrandTokens

@Composable
internal fun RowScope.C11TalkAttemptRowContent(
    onPhoto: () -> Unit,
    onBreak: () -> Unit,
) {
    // clip comes before clickable so the press ripple is cut to the rounded shape. Merged
    // semantics make screen readers announce the group once, as a single button with the given
    // label, rather than the icon and text separately.
    Row(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = Space.ChildTarget)
            .clip(RoundedCornerShape(Space.M))
            .clickable(role = Role.Button, onClick = onPhoto)
            .semantics(mergeDescendants = true) { contentDescription = "Check work with a photo" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.S),
    ) {
        LineIcon(SbIcon.CAMERA, tint = BrandTokens.ink)
        Text(
            "Check work",
            style = MaterialTheme.typography.titleSmall,
            color = BrandTokens.ink
        )
    }
    TextLink("Take a break", onClick = onBreak, modifier = Modifier.weight(1f))
}
