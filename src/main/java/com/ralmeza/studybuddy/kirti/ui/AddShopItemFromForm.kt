package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.MutableState

import com.ralmeza.studybuddy.kirti.KirtiApi

/** Reads the add-shop-item form and posts it (a blank emoji falls back to a
 *  gift), then clears the title field. */
internal suspend fun addShopItemFromForm(
    api: KirtiApi,
    t: String,
    p: Int,
    emoji: MutableState<String>,
    metal: MutableState<String>,
    title: MutableState<String>,
) {
    val e = emoji.value.trim()
    api.addShopItem(t, e.ifBlank { "🎁" }, p, metal.value)
    // Only the title is cleared; emoji and metal keep their values for the next item.
    title.value = ""
}
