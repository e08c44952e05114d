package com.ralmeza.studybuddy.nav

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.PendingShare
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.ui.Pages
import com.ralmeza.studybuddy.ui.design.C30ConnectionInterrupted
import com.ralmeza.studybuddy.ui.design.C31MicUnavailable
import com.ralmeza.studybuddy.ui.design.C32SafeAdult
import com.ralmeza.studybuddy.ui.design.C33RewardRequested
import com.ralmeza.studybuddy.ui.design.C34SharedHomework
import com.ralmeza.studybuddy.wire.WireRules

@Composable
fun C30Route(c: RouteCtx) {
    var retrying by remember { mutableStateOf<String?>(null) }
    // Home drops the retry action first, so it cannot run after the reset.
    C30ConnectionInterrupted(
        what = c.flow.offlineWhat,
        retrying = retrying,
        onBack = { val f = c.flow.offlineRetry; if (f == null) c.back() else { retrying = "Trying again…"; f() } },
        onHome = { c.flow.offlineRetry = null; c.reset(c.childHome()) },
    )
}

@Composable
fun C31Route(c: RouteCtx) {
    val kid = c.child ?: return NoChild(c)
    C31MicUnavailable(kid.mascot, { c.back() }) { c.gate("settings:mic") }
}

@Composable
fun C32Route(c: RouteCtx) { C32SafeAdult { c.reset(c.childHome()) } }

@Composable
fun C33Route(c: RouteCtx) {
    val reward = c.flow.requestedReward ?: "Your reward"
    // Returns to an existing C22 entry without popping C22 itself; if C22 is not on the back
    // stack, the C22 tab is opened instead.
    C33RewardRequested(reward) { if (!c.nav.popBackStack("C22", inclusive = false)) c.tab("C22") }
}

@Composable
fun C34Route(c: RouteCtx) {
    val kid = c.child ?: return NoChild(c)
    // Nothing shared: go straight back to the child's home.
    val share = c.app.pendingShare
        ?: LaunchedEffect(Unit) { c.reset(c.childHome()) }.let { return }
    // Takes the last path segment and cuts again after '/', since the decoded segment can still
    // hold a slash: "docs%2Fhw.pdf" gives "hw.pdf". Blank lines are not counted ("a\n\nb" shows
    // 2), and any non-PDF type is labelled Image.
    val (name, detail) = when (share) {
        is PendingShare.Text ->
            "Shared text" to "${share.text.lines().count { it.isNotBlank() }} lines · preview before adding"
        is PendingShare.File ->
            (Uri.parse(share.uri).lastPathSegment?.substringAfterLast('/') ?: "Shared file") to
                "${if (share.mimeType == "application/pdf") "PDF" else "Image"} · preview before adding"
    }
    C34SharedHomework(name, detail, "${kid.name} · Class ${kid.schoolClass}", {
        val draft = when (share) {
            is PendingShare.Text -> Pages.samplePage(c.context, WireRules.pageLines(share.text))
            is PendingShare.File -> Pages.copyIn(c.context, Uri.parse(share.uri))
        }
        // A null draft leaves pendingPages unset, but capture still opens.
        if (draft != null) KirtiServices.pendingPages[kid.id] = listOf(draft.file.absolutePath to draft.mime)
        c.app.pendingShare = null
        openKirtiCapture(c, kid.id, "C34")
    }, { c.app.pendingShare = null; c.reset(c.childHome()) })
}
