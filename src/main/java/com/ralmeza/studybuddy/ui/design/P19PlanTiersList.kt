/*
 * Lists plan tiers as tappable item cards in a column spaced by Space.S. Choosing a card reports
 * that tier's name.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

@Composable
internal fun P19PlanTiersList(
    tiers: List<Triple<String, String, List<String>>>,
    onChoose: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.S)) {
        // For example, ("Plus", "5/mo", ["A", "B"]) becomes the title "Plus — 5/mo" and the
        // subtitle "A · B". Tapping it calls onChoose("Plus").
        tiers.forEach { (name, price, perks) ->
            ItemCard(
                "$name \u2014 $price",
                perks.joinToString(" \u00b7 "),
                icon = SbIcon.CHEVRON,
                onClick = { onChoose(name) },
            )
        }
    }
}
