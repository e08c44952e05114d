/*
 * Draws one shop item card for a child, with the emoji, title and priced coin line, an ask button,
 * and a shortfall hint when need is above zero. State is shared through the constructor. busy
 * holds the id of the item whose request is in flight, and note, reload and busy are handed to the
 * request lambda that the button launches in scope. Because every card given the same busy state
 * checks it, a non-null value disables all their buttons.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralmeza.studybuddy.kirti.KShopItem
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.CountText
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.Space

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChildRewardsShopItemContent(
    private val item: KShopItem,
    private val need: Int,
    private val scope: CoroutineScope,
    private val api: KirtiApi,
    private val childId: String,
    private val busy: MutableState<String?>,
    private val note: MutableState<String?>,
    private val reload: MutableIntState,
) {
    @Composable
    fun ColumnScope.Content() {
        // The 1f weight lets the title column take the row's leftover width beside the emoji.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.M)) {
            Text(item.emoji.ifBlank { "🎁" }, style = MaterialTheme.typography.displaySmall)
            Column(Modifier.weight(1f)) {
                Text(item.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = BrandTokens.ink)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Any metal other than exactly "silver" counts as gold, here and in the hint
                    // below, so an unknown metal shows as gold.
                    CoinIcon(item.metal != "silver", 20.dp)
                    CountText(price(item.price, item.metal), style = MaterialTheme.typography.titleMedium, color = BrandTokens.ink)
                }
            }
        }
        // The button is enabled only when need is zero or below and no request is in flight. For
        // example, need 3 keeps it disabled and shows the hint.
        PrimaryButton(
            if (busy.value == item.id) "Asking…" else "Ask for it",
            enabled = need <= 0 && busy.value == null,
            onClick = {
                // Mark this item as in flight, then send the request in the background.
                busy.value = item.id
                scope.launch(block = KirtiChildRewardsRequestLambda(api, childId, item, note, reload, busy))
            },
            modifier = Modifier.testTag("kirti-shop-ask"),
        )
        if (need > 0) {
            Text(
                "You need $need more ${if (item.metal != "silver") "gold" else "silver"}. Every right answer helps!",
                style = MaterialTheme.typography.bodyMedium,
                color = BrandTokens.inkSoft,
                modifier = Modifier.testTag("kirti-shop-need"),
            )
        }
    }
}
