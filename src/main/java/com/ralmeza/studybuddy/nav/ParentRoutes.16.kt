package com.ralmeza.studybuddy.nav

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import com.ralmeza.studybuddy.account.ChildDeletionViewModel
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.P20Privacy
import kotlinx.coroutines.delay

/** P20 privacy screen with the profile-deletion flow. */
@Composable
fun P20Route(ctx: RouteCtx) {
    val m = deletionVm(ctx)
    val pending by m.pending.collectAsState()
    val notice by m.notice.collectAsState()
    var exportExpanded by remember { mutableStateOf(false) }
    var deleteDialog by remember { mutableStateOf(false) }
    var profileDialog by remember { mutableStateOf(false) }
    // Keyed on Unit, so this refreshes once each time the route enters composition.
    LaunchedEffect(Unit) { m.refresh() }
    // Hide a shown notice after a few seconds.
    LaunchedEffect(notice) {
        if (notice != null) {
            // Keyed on notice, so a newer notice cancels this wait and restarts the six-second
            // timer, and an older notice never clears a newer one.
            delay(6000)
            m.clearNotice()
        }
    }
    val keepAudio = ctx.family.keepAudio
    P20Privacy(
        keepAudio = keepAudio,
        onKeepAudio = { keep ->
            ctx.app.updateFamily { it.copy(keepAudio = keep) }
        },
        pendingChildren = pending,
        exportExpanded = exportExpanded,
        onRestore = { m.restore(it) },
        onIncludeConversations = { ctx.go("conversations") },
        onIncludeLogs = { ctx.go("P27") },
        onToggleExport = { exportExpanded = !exportExpanded },
        onDeleteProfile = {
            val kids = ctx.family.children
            when {
                // With no children neither branch runs, so the button does nothing.
                kids.size == 1 -> startDelete(ctx, m, kids.first().id)
                kids.size > 1 -> profileDialog = true
            }
        },
        onDeleteAll = { deleteDialog = true },
        onBack = { ctx.back() },
        notice = notice,
    )
    if (profileDialog) {
        ChoiceDialog(
            title = "Which profile?",
            options = ctx.family.children.map { it.id to it.name },
            picked = null,
            onPick = { id ->
                profileDialog = false
                startDelete(ctx, m, id)
            },
            onDismiss = { profileDialog = false },
        )
    }
    if (deleteDialog) {
        // The dialog is closed before deleteAllData is called, and the back stack resets to P01
        // only in its callback.
        AlertDialog(
            onDismissRequest = { deleteDialog = false },
            title = { Text("Delete all data?") },
            text = { Text("This permanently removes every child’s conversation history, photos, voice notes, and activity, and unpairs every device link. It cannot be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    deleteDialog = false
                    ctx.app.deleteAllData { ctx.reset("P01") }
                }) {
                    Text("Delete", color = Color(0xFFE03E4E))
                }
            },
            dismissButton = { TextButton(onClick = { deleteDialog = false }) { Text("Cancel") } },
            containerColor = BrandTokens.canvas,
        )
    }
}

private fun startDelete(ctx: RouteCtx, m: ChildDeletionViewModel, childId: String) {
    // The picked id may no longer be among the children by the time this runs; then it returns
    // without starting deletion or navigating.
    val kid = ctx.family.children.firstOrNull { it.id == childId } ?: return
    // Deletion is begun before navigating, so the target is already set when P21 opens.
    m.begin(kid.id, kid.name)
    ctx.go("P21")
}
