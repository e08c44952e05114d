/*
 * Shows a compact secondary button that restores one pending child deletion, labelled with that
 * child's name.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.account.PendingDeletion

internal class P20PrivacyRestoreButton(
    private val deletion: PendingDeletion,
    private val onRestore: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        SecondaryButton(
            label = "Restore ${deletion.childName}",
            fullWidth = false,
            onClick = { onRestore(deletion.childId) },
        )
    }
}
