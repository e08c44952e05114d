package com.ralmeza.studybuddy.kirti.ui

import android.graphics.Bitmap
import com.ralmeza.studybuddy.kirti.KAward
import com.ralmeza.studybuddy.kirti.KChildShop
import com.ralmeza.studybuddy.kirti.KShopItem
import com.ralmeza.studybuddy.kirti.KShopRequest
import com.ralmeza.studybuddy.kirti.KSong
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.RewardsStore
import kotlinx.coroutines.launch

private fun shopItemsOf(state: androidx.compose.runtime.MutableState<List<KShopItem>>) = state.value
private fun shopRequestsOf(state: androidx.compose.runtime.MutableState<List<KShopRequest>>) = state.value
private fun errorOf(state: androidx.compose.runtime.MutableState<String>) = state.value
/**
 * Uses intValue on MutableIntState, which reads the number without boxing it.
 */
private fun reloadOf(state: androidx.compose.runtime.MutableIntState) = state.intValue
private fun searchTextOf(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun nameTextOf(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun priceTextOf(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun noteTextOf(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun busyOf(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
private fun setBusy(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

// Runs one admin action at a time: bumps the reload counter on success and shows the
// friendly message of an API failure; the busy flag is always cleared afterwards.
private fun act(scope: kotlinx.coroutines.CoroutineScope, busy: androidx.compose.runtime.MutableState<Boolean>, reload: androidx.compose.runtime.MutableIntState, error: androidx.compose.runtime.MutableState<String>, body: suspend () -> Unit) {
    // A call made while the flag is already set is dropped, not queued, so a second tap during a
    // running action does nothing.
    if (busyOf(busy)) return
    // The flag is set before launching so that a call arriving before the coroutine starts is also
    // rejected.
    setBusy(busy, true)
    scope.launch {
        try {
            body()
            // Reached only if the body returns without throwing. The counter changes, for example
            // from 4 to 5, so state that depends on it can reload.
            setReload(reload, reloadOf(reload) + 1)
        } catch (e: KirtiApiException) {
            // Only KirtiApiException is caught here. Other exceptions leave the coroutine and go
            // to the scope's handling.
            setError(error, e.friendly)
        } finally {
            // Also runs on cancellation and on uncaught exceptions, so the flag cannot stay set
            // after a failed action.
            setBusy(busy, false)
        }
    }
}
/**
 * Takes read-only State, so this file only reads the page bitmap.
 */
private fun pageBitmapOf(state: androidx.compose.runtime.State<Bitmap?>) = state.value
private fun setSongIndex(state: androidx.compose.runtime.MutableState<Int>, value: Int) { state.value = value }
private fun setSongText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setAfterSheetSong(state: androidx.compose.runtime.MutableState<KSong?>, value: KSong?) { state.value = value }

private fun rewardsOf(state: androidx.compose.runtime.State<Map<String, RewardsStore.Entry>>) = state.value

private fun setChildShop(state: androidx.compose.runtime.MutableState<KChildShop?>, value: KChildShop?) { state.value = value }
private fun setChildText(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun setAwards(state: androidx.compose.runtime.MutableState<List<KAward>>, value: List<KAward>) { state.value = value }
private fun setChildTextA(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun setChildTextB(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun setChildTab(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }

private fun setShopItems(state: androidx.compose.runtime.MutableState<List<KShopItem>>, value: List<KShopItem>) { state.value = value }
private fun setShopRequests(state: androidx.compose.runtime.MutableState<List<KShopRequest>>, value: List<KShopRequest>) { state.value = value }
private fun setError(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setReload(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private fun setSearchText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setNameText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setPriceText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setNoteText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
