/*
 * Draws two side-by-side group cards inside a caller's Row, each showing its group number and a
 * star rating. Both cards share one modifier chain and differ only in number, colour and star
 * count. A tap on a card reports that card's group number through onGroup, so the caller decides
 * what selecting a group does.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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

internal class GroupRowContent(
    private val group1: Int,
    private val group2: Int,
    private val onGroup: (Int) -> Unit,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Pairs each fixed group number with its star count. The number picks the background (1 is
        // mint, anything else peach) and is the value passed to onGroup. For example, group1 = 3
        // gives a mint card read as "Group 1, 3 stars" whose tap calls onGroup(1). Clip comes
        // before background and clickable so the colour and touch feedback stay inside the rounded
        // corners. Padding comes last, so the whole card, padding included, is tappable.
        // weight(1f) splits the row evenly between the two cards.
        listOf(1 to group1, 2 to group2).forEach { (number, stars) ->
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(Space.S),
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 140.dp)
                    .clip(RoundedCornerShape(Space.cardRadius))
                    .background(if (number == 1) BrandTokens.mint else BrandTokens.peach)
                    .clickable(role = Role.Button) { onGroup(number) }
                    .semantics(mergeDescendants = true) {
                        // With descendants merged, screen readers announce the card as one button
                        // with this label rather than reading the title and each star separately.
                        contentDescription = "Group $number, $stars stars"
                    }
                    .padding(Space.L),
            ) {
                Text("Group $number", style = MaterialTheme.typography.titleMedium, color = BrandTokens.ink)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // FlowRow lets the star content wrap onto more lines when the card is too
                    // narrow to fit it on one line.
                    C23StarRow(stars)
                }
            }
        }
    }
}
