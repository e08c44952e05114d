package com.ralmeza.studybuddy.wire

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the route of a deep link (the "your report is ready" push) until the nav host follows
 * it, which it does once a parent PIN exists.
 */
object DeepLinks {
    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending

    /** Reads the link's `type` and `homeworkId` extras; an intent without a link changes nothing. */
    fun offer(intent: Intent?) {
        val route = WireRules.deepLink(intent?.getStringExtra("type"), intent?.getStringExtra("homeworkId"))
            ?: return
        _pending.value = route
    }

    fun consume() {
        _pending.value = null
    }
}
