package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.MutableState

import com.ralmeza.studybuddy.kirti.KTurn
import com.ralmeza.studybuddy.kirti.ScenePlan

/**
 * Holds the values captured for a session-screen callback and forwards them to its handler.
 */
class KirtiSessionScreenLambda27(
    private val model: KirtiSessionViewModel,
    private val state: MutableState<*>,
    private val turn: KTurn,
    private val text: String,
    private val plan: ScenePlan,
    private val secondState: MutableState<*>,
) : () -> Any? {
    /**
     * Forwards the six captured values unchanged and returns whatever the handler returns.
     */
    override fun invoke(): Any? =
        invokeKirtiSessionLambda27(model, state, turn, text, plan, secondState)
}
