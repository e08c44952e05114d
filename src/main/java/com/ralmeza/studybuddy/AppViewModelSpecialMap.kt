/*
 * Presents a flow of unknown element type as a Flow<FamilyState>: collecting it collects the
 * source and forwards each upstream value through a collector that casts it to FamilyState.
 */
package com.ralmeza.studybuddy

import com.ralmeza.studybuddy.data.FamilyState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppViewModelSpecialMap(private val source: Flow<*>) : Flow<FamilyState> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<FamilyState>) {
        source.collect(AppViewModelSpecialMapCollector<Any?>(collector))
    }
}
