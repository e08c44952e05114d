/*
 * Lays out one shop item as a horizontal row and hands its delete action to act, together with the
 * caller's coroutine scope, busy flag, reload counter and error state, so the row shares those
 * states with the surrounding screen. Because enabled reads busy on each recomposition, the button
 * follows the flag's current value.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

import com.ralmeza.studybuddy.kirti.KShopItem
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.CountText
import com.ralmeza.studybuddy.ui.design.Space

import kotlinx.coroutines.CoroutineScope

/** One shop item row: emoji, title and price, and a delete button that is
 *  disabled while an action is busy. */
@Composable
fun ColumnScope.ShopItemRowContent(
    item: KShopItem,
    scope: CoroutineScope,
    api: KirtiApi,
    busy: MutableState<Boolean>,
    reload: MutableIntState,
    error: MutableState<String>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.M),
    ) {
        // A blank or whitespace-only emoji shows the gift fallback, the same one used when an item
        // is added from the form.
        Text(item.emoji.ifBlank { "🎁" }, style = MaterialTheme.typography.headlineMedium)
        // weight(1f) gives the text column the width left over by the emoji and button, which
        // pushes Delete to the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                item.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = BrandTokens.ink,
            )
            CountText(
                price(item.price, item.metal),
                style = MaterialTheme.typography.bodyMedium,
                color = BrandTokens.ink,
            )
        }
        TextButton(
            onClick = {
                act(scope, busy, reload, error) {
                    // The delete call is passed to act as a block instead of being made in onClick
                    // directly.
                    api.deleteShopItem(item.id)
                }
            },
            enabled = !busy.value,
            modifier = Modifier.testTag("kirti-admin-delete"),
        ) { Text("Delete", color = LocalContentColor.current) }
    }
}
