/*
 * Renders one pending shop request as a card body inside a Column: a bold title line with emoji
 * and formatted price, the requester's name, and a row with Approve and Decline buttons. Both
 * buttons pass the same scope, busy, reload and error state to act, each with a suspend block that
 * calls decideShopRequest with its own boolean.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.layout.Arrangement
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

import com.ralmeza.studybuddy.kirti.KShopRequest
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.Space

import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.KirtiShopRequestContent(
    req: KShopRequest,
    names: Map<String, String>,
    scope: CoroutineScope,
    api: KirtiApi,
    busy: MutableState<Boolean>,
    reload: MutableIntState,
    error: MutableState<String>
) {
    // A null emoji falls back to the gift emoji, so the title always starts with an icon.
    Text("${req.emoji ?: "🎁"}  ${req.title} · ${price(req.price, req.metal)}",
        fontWeight = FontWeight.Bold, color = BrandTokens.ink,
        style = MaterialTheme.typography.titleMedium)
    // The name comes from childName first, then the names map keyed by childId, then a generic
    // phrase. For example, a null childName with names["c1"] = "Sam" and childId "c1" gives "Sam".
    val who = req.childName ?: names[req.childId] ?: "your child"
    Text("Asked by $who", color = BrandTokens.ink,
        style = MaterialTheme.typography.bodyMedium)

    // Each button takes weight 1f, so the two split the row width equally with Space.S between
    // them.
    Row(horizontalArrangement = Arrangement.spacedBy(Space.S),
        verticalAlignment = Alignment.Top) {
        // Both buttons read the same busy flag, so they are enabled or disabled together.
        PrimaryButton("Approve",
            Modifier.weight(1f).testTag("kirti-admin-approve"),
            enabled = !busy.value,
            onClick = {
                act(scope, busy, reload, error, {
                    // Passing true approves the request; Decline below passes false for the same
                    // id.
                    api.decideShopRequest(req.id, true)
                })
            })
        SecondaryButton("Decline",
            Modifier.weight(1f).testTag("kirti-admin-decline"),
            enabled = !busy.value,
            onClick = {
                act(scope, busy, reload, error, {
                    api.decideShopRequest(req.id, false)
                })
            })
    }
}
