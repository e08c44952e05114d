/*
 * Requests a shop item for the child through the API and reports the outcome via shared Compose
 * state. On success it applies any returned coin balance to RewardsStore, sets a confirmation note
 * and bumps reload. A KirtiApiException instead sets a note, and other exceptions propagate.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ralmeza.studybuddy.kirti.KShopItem
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.RewardsStore
import kotlinx.coroutines.CoroutineScope

internal class KirtiChildRewardsRequestLambda(
    private val api: KirtiApi,
    private val childId: String,
    private val item: KShopItem,
    private val note: MutableState<String?>,
    private val reload: MutableIntState,
    private val busy: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val r = api.requestShopItem(childId, item.id)
            // coins may be null, in which case the stored balance is left untouched.
            r.coins?.let { RewardsStore.applyCoins(childId, it) }
            note.value = "${item.emoji} Asked! A grown-up will say yes or no soon."
            // Incrementing gives reload a new value on each success, so anything reading it sees a
            // change.
            reload.intValue += 1
        } catch (e: KirtiApiException) {
            // 409: the child does not have enough coins for this item
            note.value = if (e.code == 409) "You need a few more coins for this one. Keep going!" else e.friendly
        } finally {
            // Runs after success, a caught error or any other exception, so busy never stays set.
            busy.value = null
        }
    }
}
