/*
 * Suspends until the store's state flow yields a value, then hands that first state to onDone.
 */
package com.ralmeza.studybuddy

import com.ralmeza.studybuddy.data.FamilyState
import kotlinx.coroutines.flow.first

internal suspend fun AppViewModel.afterStoreSettlesBody(onDone: (FamilyState) -> Unit) {
    val state = store.state.first()
    onDone(state)
}
