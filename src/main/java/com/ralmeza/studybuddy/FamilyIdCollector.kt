package com.ralmeza.studybuddy

import com.ralmeza.studybuddy.data.ErrorReporter
import com.ralmeza.studybuddy.data.FamilyState
import kotlinx.coroutines.flow.FlowCollector

// Keeps the error reporter attributed to the current family.
internal object FamilyIdCollector : FlowCollector<FamilyState> {
    /**
     * Overwritten on every emission, so reports always carry the latest family id.
     */
    override suspend fun emit(value: FamilyState) {
        ErrorReporter.familyId = value.familyId
    }
}
