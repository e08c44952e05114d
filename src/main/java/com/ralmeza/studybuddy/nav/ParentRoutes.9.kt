package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ralmeza.studybuddy.history.HistoryRoutes
import com.ralmeza.studybuddy.history.HomeActions
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.tutor.SessionCap
import com.ralmeza.studybuddy.ui.design.P12Handover
import com.ralmeza.studybuddy.ui.design.shareText
import com.ralmeza.studybuddy.wire.WireRules
import com.ralmeza.studybuddy.wire.rememberKirtiLists

@Composable
private fun latestKirtiReport(
    ctx: RouteCtx,
    ageLabel: String? = null,
): Pair<String, String>? {
    // ageLabel is compared with child ids; when it is null every child's reports are included.
    val children = ctx.family.children
    val ids =
        children
            .map { it.id }
            .filter { ageLabel == null || it == ageLabel }
    val lists = rememberKirtiLists(ids, ctx.family.familyId)
    // A child with no entry in lists contributes no reports rather than failing.
    val all = ids.flatMap { lists[it] ?: emptyList() }
    // Returns null when no child has any report, which hides the Kirti entry.
    val latest = WireRules.latestReport(all) ?: return null
    // The report's child may no longer be in the family, so reportLine receives a null name.
    val child = children.firstOrNull { it.id == latest.childId }
    return latest.id to WireRules.reportLine(latest, child?.name)
}

private fun p11ReadState(state: MutableState<String?>): String? {
    val value = state.value
    return value
}

private fun p11StartAddChild(ctx: RouteCtx) {
    ctx.flow.setupMode = SetupMode.ADD
    // A fresh draft stops values from an earlier setup carrying into the new child.
    ctx.flow.draft = ChildDraft()
    ctx.go("P05")
}

private fun p11Act(
    ctx: RouteCtx,
    state: MutableState<String?>,
    module: String,
    target: HomeActions.Target,
) {
    when (target) {
        is HomeActions.Target.PickChild ->
            p11SetPickedChild(state, module)
        HomeActions.Target.AddChild -> p11StartAddChild(ctx)
        is HomeActions.Target.Open -> ctx.go(target.route)
    }
}

private fun p11OnIdPicked(
    ctx: RouteCtx,
    module: String?,
    state: MutableState<String?>,
    id: String,
) {
    // The picked child is cleared before navigating, so returning here shows no pending pick.
    p11SetPickedChild(state, null)
    // Only module "hw" goes to capture; any other module, including null, opens that child's
    // history list.
    ctx.go(if (module == "hw") KirtiRules.R.capture(id) else HistoryRoutes.list(id, true))
}

@Composable
fun P12Route(c: RouteCtx) {
    val f = c.family
    val ctx = c.context
    val exp = remember { mutableStateOf(false) }

    // Newest session first.
    val sessions = f.sessions.sortedByDescending { it.date }
    val home = sessions.firstOrNull()
    val homeChild = home?.let { s -> f.children.find { it.id == s.childId } }
    // Falls back to 10 minutes when there is no session or its child is not found.
    val effMin =
        if (homeChild != null) {
            SessionCap.effectiveMinutes(homeChild.schoolClass, homeChild.limits.sessionMinutes)
        } else 10

    // Latest Kirti report, if any.
    val kReport = latestKirtiReport(c)

    // History skips the newest session already shown above and lists at most 10 older ones.
    P12Handover(
        childLine = home?.let {
            "${homeChild?.name ?: "Child"} · ${subjectOf(it.topic)} · up to $effMin minutes"
        } ?: "No sessions yet",
        title = home?.topic?.replaceFirstChar { ch -> ch.uppercase() } ?: "A handover appears after each session",
        handover = home?.handover ?: "When your child finishes a session with Buddy, the summary shows here.",
        levels = home?.stuckOn?.let { "Buddy's clues helped with $it." } ?: "No extra help was needed.",
        ask = askTonight(home?.topic),
        recall = "Next: an independent recall check in 3 days. No grade assigned.",
        history = sessions.drop(1).take(10).map { s ->
            val nm = f.children.find { it.id == s.childId }?.name ?: "Child"
            "$nm · ${s.date}\n${s.handover}"
        },
        showHistory = p12ReadFlag(exp),
        onToggleHistory = { p12SetFlag(exp, !p12ReadFlag(exp)) },
        onShare = {
            shareText(
                ctx,
                if (home != null) {
                    "Study Buddy handover (${home.date}): ${home.handover}"
                } else {
                    "Study Buddy: no session yet today."
                },
            )
        },
        onBack = { c.back() },
        kirtiSubtitle = kReport?.second,
        onKirtiReport = { kReport?.let { c.go(KirtiRules.R.report(it.first)) } },
    ) { c.parentNav("P13") }
}

private fun p12ReadFlag(state: MutableState<Boolean>): Boolean {
    val value = state.value
    return value
}

private fun p12SetFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Any topic without "read" in it counts as Maths.
 */
private fun subjectOf(topic: String): String =
    if (topic.contains("read", ignoreCase = true)) "Reading" else "Maths"

private fun askTonight(topic: String?): String =
    when {
        topic == null -> "What was the best part of your day?"
        topic.contains("read", ignoreCase = true) -> "Can you read me one word you practised today?"
        else -> "How could you share 6 sweets equally between 2 friends?"
    }
