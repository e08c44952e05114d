package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.ui.MedalShowcase
import com.ralmeza.studybuddy.ui.design.C27MyProgress
import com.ralmeza.studybuddy.ui.design.C28Milestone
import com.ralmeza.studybuddy.ui.design.C29ReminderSheet
import com.ralmeza.studybuddy.ui.design.hourLabel
import com.ralmeza.studybuddy.ui.design.levelEvidence
import com.ralmeza.studybuddy.ui.design.skillLabel
import java.time.LocalDate

@Composable
fun C27Route(c: RouteCtx) {
    val child = c.child ?: run { NoChild(c); return }
    var focus by remember { mutableStateOf<String?>(null) }
    val skills = child.skills.map { (k, v) ->
        Triple(skillLabel(k), levelEvidence(v.level),
            if (v.cleanPasses > 0) "Last independent check: passed on your own (${v.cleanPasses} in a row)." else "Your next independent check will show here.")
    }
    C27MyProgress(
        skills = skills,
        focus = focus,
        onFocus = { focus = if (focus == it) null else it },
        onWeek = { c.go("C28") },
        onPath = { c.go("childProfile") },
        medals = { MedalShowcase(c.family.achievements.filter { it.childId == child.id }) },
        onToday = { c.tab(c.childHome()) },
        nav = { c.childNav("C27") },
    )
}

@Composable
fun C28Route(c: RouteCtx) {
    val child = c.child ?: run { NoChild(c); return }
    // Most recently earned achievement of this child
    val latest = c.family.achievements.filter { it.childId == child.id }.maxByOrNull { it.earnedAt }
    // A missing achievement or null code gives the generic title. Unknown codes use the subject
    // label, with a null subject passed as empty.
    val title = if (latest?.code == null) "You kept trying!" else when (latest.code) {
        "rank_platinum" -> "Platinum Explorer!"
        "rank_gold" -> "Gold Explorer!"
        "rank_bronze" -> "Bronze Explorer!"
        "rank_silver" -> "Silver Explorer!"
        else -> skillLabel(latest.subject ?: "") + " badge!"
    }
    val detail = if (latest == null) "Every session you finish brings your first milestone closer."
        else "You kept practising and showed what you know, in your own words."
    // The first ten characters of earnedAt are compared with today's ISO date, so anything earned
    // today reads "Earned today" and older items show that date prefix. With no achievement or no
    // earnedAt, it reads "Coming soon".
    val earned = latest?.earnedAt?.take(10)?.let { if (it == LocalDate.now().toString()) "Earned today" else "Earned $it" } ?: "Coming soon"
    C28Milestone(title, detail, earned) { c.back() }
}

@Composable
fun C29Route(c: RouteCtx) {
    val child = c.child ?: run { NoChild(c); return }
    val today = LocalDate.now().toString()
    // Only today's unfinished task for this child counts. Done or other-day entries fall through
    // to the current homework.
    val mine = c.family.myDay.firstOrNull { it.childId == child.id && it.date == today && !it.done }
    val hw = mine?.let { homeworkForTask(c, it.title) } ?: currentHomework(c)
    // This runs once when the sheet enters composition, not on recomposition. It clears the
    // pending flag so the reminder is not raised again.
    LaunchedEffect(Unit) { c.flow.reminderPending = false }
    val time = child.reminderHour?.let { hourLabel(it).uppercase() } ?: "NOW"
    C29ReminderSheet(
        time = time,
        title = hw?.title ?: mine?.title?.removePrefix("Homework: ") ?: "Little practice",
        reason = "Ready when you are",
        onStart = { c.flow.homeworkId = hw?.id; c.flow.kirtiHomeworkId = null; c.go("C10") },
        onSnooze = { mine?.let { c.app.snoozeTask(it.id) }; c.tab("C04") },
        onClose = { c.tab("C04") },
    )
}
