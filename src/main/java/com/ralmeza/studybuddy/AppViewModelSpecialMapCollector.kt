/*
 * Casts each emitted value to FamilyState before passing it downstream, so any value of another
 * type makes the emit call throw.
 */
package com.ralmeza.studybuddy

import com.ralmeza.studybuddy.data.FamilyState
import kotlinx.coroutines.flow.FlowCollector

internal class AppViewModelSpecialMapCollector<T>(private val downstream: FlowCollector<FamilyState>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(value as FamilyState)
    }
}
