/*
 * Decodes backup text and replaces the store's state only when decoding yields a state; onResult
 * reports whether it did.
 */
package com.ralmeza.studybuddy

import com.ralmeza.studybuddy.data.BackupCodec

internal suspend fun AppViewModel.importBackupBody(text: String, onResult: (Boolean) -> Unit) {
    val restored = BackupCodec.decode(text)
    if (restored != null) store.update { restored }
    onResult(restored != null)
}
