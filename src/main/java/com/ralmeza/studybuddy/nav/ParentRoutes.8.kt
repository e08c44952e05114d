package com.ralmeza.studybuddy.nav

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ralmeza.studybuddy.history.HomeActions
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.tutor.LearningScore
import com.ralmeza.studybuddy.ui.design.ParentChildRow
import com.ralmeza.studybuddy.ui.design.P11ParentHome
import com.ralmeza.studybuddy.ui.design.levelLabel
import com.ralmeza.studybuddy.ui.design.skillLabel
import com.ralmeza.studybuddy.ui.design.statusLabel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The locale is fixed to English so day and month names do not follow the device language.
 */
private val DAY_TAG: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMM", Locale.ENGLISH)

@Composable
fun P11Route(c: RouteCtx) {
    val family = c.family
    // Back resets to C01 rather than popping this screen.
    BackHandler { c.reset("C01") }
    // This is ISO yyyy-MM-dd text, compared for equality with the stored day values below.
    val today = LocalDate.now().toString()
    val rows = family.children.map { child ->
        val childSessions = family.sessions.filter { it.childId == child.id }
        val score = LearningScore.score(
            childSessions.map {
                com.ralmeza.studybuddy.tutor.SessionOutcome(
                    it.passedIndependentCheck, it.helpUsed,
                )
            },
        )
        // Trend: each session's running score, newest last.
        val outcomes = childSessions
            .sortedBy { it.date }
            .map { com.ralmeza.studybuddy.tutor.SessionOutcome(it.passedIndependentCheck, it.helpUsed) }
        // Each entry scores the sessions up to that point, and prefixes that score to null are
        // dropped. The last four are kept, so six scored sessions show only their final four
        // running scores.
        val trend = outcomes.indices
            .mapNotNull { LearningScore.score(outcomes.take(it + 1)) }
            .takeLast(4)
        // The focus skill has the lowest level ordinal; on a tie the first entry wins.
        val currentSkill = child.skills.entries.minByOrNull { it.value.level.ordinal }
        val scoreNote = buildList {
            // A null score, for example with no sessions, reads "not yet".
            add("Learning score (only you see this): ${score?.let { "$it / 100" } ?: "not yet"}")
            // A single point is no trend, so the trend is shown only with at least two scores.
            if (trend.size >= 2) {
                add("trend ${trend.joinToString(" → ")}")
            }
            if (currentSkill != null) {
                add("focus: ${skillLabel(currentSkill.key)} (${levelLabel(currentSkill.value.level)})")
            }
        }.joinToString(" · ")
        val myDay = family.myDay.filter { it.childId == child.id && it.date == today }
        val studiedToday = family.sessions.any { it.childId == child.id && it.date == today }
        val status = when {
            // Having studied today takes priority even with nothing planned, which gives "0 of 0
            // tasks done."
            studiedToday -> "Studied today. ${myDay.count { it.done }} of ${myDay.size} tasks done."
            myDay.isEmpty() -> "Nothing planned today."
            else -> "${myDay.count { !it.done }} task${if (myDay.count { !it.done } == 1) "" else "s"} ready."
        }
        ParentChildRow(
            id = child.id,
            name = child.name,
            classLabel = "Class ${child.schoolClass}",
            status = status,
            mascot = child.mascot,
            scoreNote = scoreNote,
        )
    }
    // This is null when there are no sessions, and then no reply is shown.
    val latestSession = family.sessions.maxByOrNull { it.date }
    val kirtiReply = latestSession?.let {
        val who = family.children.firstOrNull { c -> c.id == it.childId }?.name ?: "Your child"
        "$who practised ${it.topic}."
    }
    val slotHelp = family.homework.filter { it.status != "not_started" }.takeLast(3).map {
        val who = family.children.firstOrNull { c -> c.id == it.childId }?.name ?: "Child"
        "$who: ${it.title} is ${statusLabel(it.status)}"
    }
    // The most recent weekly report as (reportId, label).
    val latestReport = latestKirtiReport(c)
    // Which home action is waiting for a child to be picked; null when none.
    val pendingChoice = remember { mutableStateOf<String?>(null) }
    val childIds = family.children.map { it.id }
    pendingChoice.value?.let { mode ->
        ChoiceDialog(
            if (mode == "hw") "Add homework for" else "Whose homework?",
            family.children.map { it.id to it.name },
            null,
            { id -> pickChild(c, mode, pendingChoice, id) },
            { pendingChoice.value = null },
        )
    }
    P11ParentHome(
        studyDay = DAY_TAG.format(LocalDate.now()),
        children = rows,
        kirtiReply = kirtiReply,
        tapped = slotHelp,
        pulseAlert = !notificationsAllowed(c.context),
        onOpenChild = { id ->
            c.flow.parentChildId = id
            c.parentTab("P14")
        },
        onOpenPlanner = { c.go("P12") },
        onAddChild = { startAddChild(c) },
        onHomework = { c.go("P24") },
        onOpenNotification = { c.reset("C01") },
        kirtiBanner = latestReport?.second,
        onKirtiReport = {
            val r = latestReport ?: return@P11ParentHome
            c.go(KirtiRules.R.report(r.first))
        },
        onKirtiHomework = {
            act(c, pendingChoice, "hw",
                HomeActions.addHomework(childIds))
        },
        onKirtiHistory = if (childIds.isEmpty()) {
            // A null handler hides the history action when there are no children.
            null
        } else {
            { act(c, pendingChoice, "history",
                HomeActions.history(childIds)) }
        },
        liveChip = { },
        resetPinFor = family.children.filter { it.pinDefaulted }.map { it.id to it.name },
        onResetChildPin = { id ->
            c.flow.parentChildId = id
            c.flow.setupMode = SetupMode.RESET_PIN
            c.go("P09")
        },
        onNavigate = { c.parentNav("P11") },
    )
}
