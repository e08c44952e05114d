package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.KHomework
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.ui.design.C05HomeworkDetails
import com.ralmeza.studybuddy.wire.KirtiFeed
import com.ralmeza.studybuddy.wire.WireRules

// Homework detail route: loads a homework, works out its title, status, subject and
// question list, and hands them to the detail screen.
@Composable
private fun KirtiC05(ctx: RouteCtx, hwId: String) {
    val context = ctx.context
    val needs = remember { mutableStateOf(false) }
    // Keyed on hwId, so a new id refetches, and the value starts at null. A failed fetch is caught
    // and also leaves null, so the screen falls back to the list summary.
    val homework = produceState<KHomework?>(null, hwId) {
        KirtiServices.ensureAuth(ctx.family.familyId)
        value = runCatching { KirtiServices.api(context).homework(hwId) }.getOrNull()
    }.value
    val summary = ctx.child?.let { child -> kirtiList(ctx, child.id).firstOrNull { it.id == hwId } }
    val full = homework

    val title = full?.title ?: summary?.title ?: "Homework"
    // With neither source this is empty, which hides the status label and shows "Let's begin".
    val status = full?.status ?: summary?.status.orEmpty()
    val teacher = full?.let { BuddyNames.of(it.childId, it.teacherName) } ?: KirtiFeed.teacherOf(ctx.child?.id)
    // Questions are ordered by n rather than by API order. Steps stay empty until the fetch
    // succeeds.
    val steps = full?.questions
        ?.sortedBy { it.n }
        ?.map { it.text }
        .orEmpty()
    val subtitle = listOfNotNull(full?.subject, "Homework with " + teacher).joinToString(" · ")
    val statusLabel = KirtiRules.statusLabel(status, teacher).takeIf { !status.isBlank() }
    // For example, 3 pages and 1 question give "3 pages, 1 question", and 0 or 1 page gives "One
    // page". Without a fetched homework this stays "Loading…".
    val page = full?.let {
        (if (it.pages.size <= 1) "One page" else "${it.pages.size} pages") +
            ", ${steps.size} question" + if (steps.size != 1) "s" else ""
    } ?: "Loading…"

    C05HomeworkDetails(
        title = title.ifBlank { "Homework" },
        subtitle = subtitle,
        status = statusLabel,
        page = page,
        qCount = "$teacher read it from your photo",
        steps = steps,
        expanded = needs.value,
        tip = status,
        onToggleNeeds = { needs.value = !needs.value },
        onAskFirstClick = {},
        onClose = null,
        onNeedsStuck = null,
        onResume = { routeAfterHomework(status, ctx, hwId) },
        onBack = { ctx.back() },
        doneDisabled = false,
        primaryCtaLabel = if (status.isBlank() || WireRules.TALKABLE.contains(status)) "Let's begin" else "Open",
        onDone = { ctx.childNav("C04") },
    )
}

private fun routeAfterHomework(status: String, ctx: RouteCtx, hwId: String) {
    // Talkable statuses always go to C10. Other statuses go wherever KirtiRules sends them.
    ctx.go(if (WireRules.TALKABLE.contains(status)) "C10" else KirtiRules.routeFor(hwId, status))
}
