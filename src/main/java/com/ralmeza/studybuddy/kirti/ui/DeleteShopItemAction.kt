/*
 * Sends only the item's id to the API's delete call and suspends until it returns.
 */
package com.ralmeza.studybuddy.kirti.ui

import com.ralmeza.studybuddy.kirti.KShopItem
import com.ralmeza.studybuddy.kirti.KirtiApi

/** Deletes the given shop item. */
private suspend fun deleteShopItemAction(api: KirtiApi, item: KShopItem) {
    api.deleteShopItem(item.id)
}
