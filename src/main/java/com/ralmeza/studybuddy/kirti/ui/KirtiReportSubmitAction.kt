/*
 * Wraps a call to KirtiReportScreen2.submit as a no-argument function. Every argument is captured
 * at construction and forwarded unchanged on each invoke, and whatever submit returns is returned.
 */
package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.runtime.MutableState

import com.ralmeza.studybuddy.AppViewModel
import com.ralmeza.studybuddy.data.Reward
import com.ralmeza.studybuddy.kirti.KirtiApi

import kotlinx.coroutines.CoroutineScope

class KirtiReportSubmitAction(val reward: Reward, val scope: CoroutineScope, val state: MutableState<*>, val function: Function1<*, *>, val api: KirtiApi, val s: String, val model: AppViewModel, val state1: MutableState<*>, val state2: MutableState<*>) : () -> Any? {
    override fun invoke(): Any? {
        return KirtiReportScreen2.submit(reward, scope, state, function, api, s, model, state1, state2)
    }
}
