/*
 * Groups the callbacks for a forgot flow's open, close, email change, field edits, show toggle,
 * tick, send and reset, so screens can take one value.
 */
package com.ralmeza.studybuddy.ui.design

data class ForgotActions(
    val open: () -> Unit,
    val close: () -> Unit,
    val changeEmail: () -> Unit,
    val onEmail: (String) -> Unit,
    val onCode: (String) -> Unit,
    val onPassword: (String) -> Unit,
    val onConfirm: (String) -> Unit,
    val toggleShow: () -> Unit,
    val tick: () -> Unit,
    val send: () -> Unit,
    val reset: () -> Unit,
) {
    companion object {
        // Callbacks that do nothing.
        val NONE = ForgotActions({}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
    }
}
