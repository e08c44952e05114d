/*
 * Draws one row of profile cards, each an equally weighted white bordered column that passes its
 * card id to onPick when tapped and reads as the card name to accessibility services. A card shows
 * its photo cropped to a circle when it has one, otherwise its mascot, which gets an
 * acknowledgement flag when it is the tapped card.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.ralmeza.studybuddy.ui.BrandTokens

internal class ProfileCardRowContent(
    private val pair: List<ProfileCard>,
    private val onPick: (String) -> Unit,
    private val tapped: String?,
) {
    @Composable
    fun RowScope.invoke() {
        pair.forEach { card ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(Space.cardRadius))
                    .background(Color.White)
                    .border(1.dp, BrandTokens.line, RoundedCornerShape(Space.cardRadius))
                    .clickable(role = Role.Button) { onPick(card.id) }
                    .semantics(mergeDescendants = true) { contentDescription = card.name }
                    .padding(Space.M),
                verticalArrangement = Arrangement.spacedBy(Space.S),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The local copy lets the null check smart-cast photo to non-null for the Image
                // call.
                val photo = card.photo
                if (photo != null) {
                    // The photo has no content description because the merged card semantics
                    // already announce the card name.
                    Image(
                        bitmap = photo,
                        contentDescription = null,
                        modifier = Modifier
                            .size(120.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Only the mascot reacts to tapped: the flag is true just for the card whose
                    // id equals tapped, and false for every card when tapped is null.
                    MascotImage(
                        card.mascot,
                        120.dp,
                        Modifier.m04Acknowledge(tapped == card.id),
                    )
                }
                Text(
                    card.name,
                    color = BrandTokens.ink,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
        // With a single card, this spacer takes the other weight 1 share, so the card keeps the
        // same half-row width as each card in a two-card row.
        if (pair.size == 1) Spacer(Modifier.weight(1f))
    }

}
